/*
 * Applies a requested offline mode change. It logs the change, records it on the backend or in the
 * static Apptimize.offline field, and suspends or resumes the core's sync channel to match. Log
 * text comes from a table of three strings, each decoded at class load by XOR with a key cycling
 * through five values.
 */
package com.apptimize;

/**
 * Action which is performed when Apptimize is requested to change offline mode state.
 *
 */
class OfflineStateAction extends AsyncTask {
    final OfflineModeTask task;
    private final static String[] MESSAGES;

    static {
        // Each slot is decoded on its own, and the key cycle restarts at index 0 for every slot.
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 126;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 67;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[slot] = new String(chars).intern();
        }
        MESSAGES = decoded;
    }

    OfflineStateAction(OfflineModeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final boolean dbg = Apptimize.debug;

        // If a call guard exists and its verbose log returns true, the change is abandoned before
        // anything is logged or stored.
        if (Apptimize.callGuard != null &&
                Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE,
                        Apptimize.TAG, MESSAGES[1])) {
            return;
        }

        // In debug mode, going offline logs both the first and third messages; going online logs
        // only the third.
        if (task.offline) {
            ApptimizeLog.infoForced(Apptimize.TAG, MESSAGES[0]);
            if (dbg) {
                ApptimizeLog.infoForced(Apptimize.TAG, MESSAGES[2]);
            }
        } else {
            ApptimizeLog.infoForced(Apptimize.TAG, MESSAGES[2]);
        }

        // With a backend, the state goes to the backend, and the static field is also set only in
        // debug mode. Without a backend, the static field holds the state.
        if (Apptimize.backend != null) {
            Apptimize.backend.setOffline(task.offline);
            if (dbg) {
                Apptimize.offline = task.offline;
            }
        } else {
            Apptimize.offline = task.offline;
        }

        if (Apptimize.core != null) {
            final SyncChannel channel = Apptimize.core.getRuntimeState();
            // A null runtime state skips the suspend step.
            if (channel != null) {
                channel.setSuspended(task.offline);
            }
        }
    }
}
