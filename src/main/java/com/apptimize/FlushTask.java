/*
 * A timer task that, on each run, logs the shared EventLogger idle counter and started flag, and
 * while RateLimiter.enabled and EventLogger.started both hold, advances that counter and calls
 * EventLogger.sendSnapshot once it reaches 2. It reads and writes EventLogger's static fields
 * directly, so its effect depends on whatever other code changes those fields.
 */
package com.apptimize;

import android.util.Log;

import java.util.TimerTask;

/* package */ final class FlushTask extends TimerTask {

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] strings = {decode(""), decode(""), decode("")};

    @Override
    public void run() {
        Log.i(EventLogger.TAG, strings[1] + EventLogger.idleTicks + strings[0]
                + EventLogger.started);

        // The counter only moves while both flags are true; otherwise the tick is logged and
        // nothing else changes.
        if (RateLimiter.enabled && EventLogger.started) {
            EventLogger.idleTicks++;
            // Fires on the tick that takes the count from 1 to 2; a count already at 2 or more
            // becomes 3 or more and skips this branch.
            if (EventLogger.idleTicks == 2L) {
                EventLogger.sendSnapshot();
                EventLogger.idleTicks = 2L;
                Log.i(EventLogger.TAG, strings[2] + EventLogger.idleTicks);
            }
        }
    }

    // Each character is masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 104;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 69;
                    break;
            }
            // Each character at index i is XORed with the key entry at i % 5, so index 5 reuses
            // the mask of index 0.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
