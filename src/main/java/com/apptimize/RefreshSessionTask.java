/*
 * Refreshes session data, but only when the network is connected. It marks the session in progress
 * and tries the fetch. On failure it logs a warning and calls onFetchFailed, then it updates state
 * and clears the in-progress flag. The warning text is built once at class load by XOR against a
 * five-value cycling key.
 */
package com.apptimize;

/**
 * Task for refreshing session data through the SDK core, trying up to twice.
 *
 */
class RefreshSessionTask extends AsyncTask {
    final SdkCore sdk;
    final AgentContext env;
    private final static String MESSAGE;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        for (; index < chars.length; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    RefreshSessionTask(SdkCore sdk, AgentContext env) {
        this.sdk = sdk;
        this.env = env;
    }

    @Override
    public void run() {
        final boolean dbg = SdkFlags.debug;

        if (!env.getNetwork().isConnected()) {
            return;
        }

        // Raises the in-progress and failed states and clears completed before any fetch is
        // attempted.
        sdk.setStates(SessionState.IN_PROGRESS, true, SessionState.FAILED, true, SessionState.COMPLETED, false);

        boolean success = false;
        // Without debug, a failed first fetch is retried once and a success stops the loop. With
        // SdkFlags.debug set, the loop stops after one attempt whatever its result.
        for (int i = 0; i < 2; i++) {
            success = sdk.fetch();
            if (success) {
                if (!dbg) {
                    break;
                }
            }
            if (dbg) {
                break;
            }
        }

        if (!success) {
            ApptimizeLog.warning(SdkCore.TAG, MESSAGE);
            sdk.onFetchFailed();
        }

        sdk.updateState();
        // The failed state stays raised only when no attempt succeeded.
        sdk.setStates(SessionState.IN_PROGRESS, false, SessionState.FAILED, !success);
    }
}
