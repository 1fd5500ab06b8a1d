/*
 * Tells each metadata-state listener in a list handed over at construction that the application
 * came to the foreground, and passes along whether metadata will be refreshed. A trace message is
 * emitted first. That message is built once at class load by XOR-ing each character with a key
 * that cycles through five values by position.
 */
package com.apptimize;

import java.util.List;

/**
 * Task for notifying external application listener when end-user application goes to
 * foreground.
 *
 */
class ForegroundNotifyTask extends AsyncTask {
    final EnrollmentManager manager;
    /**
     * Elements are cast to Apptimize.MetadataStateChangedListener in run, so any other element
     * type fails there with ClassCastException.
     */
    final List metadataStateChangedListenersCopy;
    final boolean willRefreshMetadata;
    private final static String MESSAGE;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        for (; index < chars.length; ++index) {
            int key;
            // The key depends on index modulo 5: index 0 uses 79, and index 6 (6 mod 5 = 1) uses
            // 47.
            switch (index % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    ForegroundNotifyTask(EnrollmentManager manager, List list, boolean willRefresh) {
        this.manager = manager;
        this.metadataStateChangedListenersCopy = list;
        this.willRefreshMetadata = willRefresh;
    }

    @Override
    public void run() {
        final boolean dbg = ListenerFlags.debug;

        DebugHooks.trace(MESSAGE);

        for (Object listener : metadataStateChangedListenersCopy) {
            ((Apptimize.MetadataStateChangedListener) listener)
                    .onApptimizeForegrounded(willRefreshMetadata);
            // When ListenerFlags.debug is set, only the first listener in the list is notified.
            if (dbg) {
                break;
            }
        }
    }
}
