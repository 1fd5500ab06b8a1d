/*
 * Counts SDK runs per install. The constructor reads the last stored number, adds one and writes
 * the result back at once, so every AgentSession built raises the stored count.
 */
package com.apptimize;

import android.content.Context;

/**
 * The SDK's run on this app install: its sequence number counts the runs, kept in the
 * {@link KeyValueStore}.
 */
class AgentSession {
    static final String KEY = "session_sequence";

    private final int sequenceNumber;

    AgentSession(Context context) {
        KeyValueStore store = KeyValueStore.getInstance();
        String stored = store.getString(context, KEY, null);
        int previous = 0;
        if (stored != null) {
            try {
                previous = Integer.parseInt(stored);
            } catch (NumberFormatException e) {
                // An unreadable value restarts the count. Like a missing key, it yields sequence
                // 1, while a stored "7" yields 8.
                previous = 0;
            }
        }
        sequenceNumber = previous + 1;
        store.putString(context, KEY, Integer.toString(sequenceNumber));
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }
}
