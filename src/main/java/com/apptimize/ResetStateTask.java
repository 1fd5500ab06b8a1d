/*
 * Logs a debug message, resets the SDK core's session and then asks the core to update its state,
 * so the update sees the freshly reset session. The message is decoded once at class load by XOR
 * with a key cycling through 110, 35, 35, 50 and 74.
 */
package com.apptimize;

/**
 * Task for resetting the SDK core session and updating its state.
 *
 */
class ResetStateTask extends AsyncTask {
    final SdkCore sdk;
    private final static String MESSAGE;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        for (; index < chars.length; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    ResetStateTask(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        ApptimizeLog.debugLocal(SdkCore.TAG, MESSAGE);

        sdk.session.reset();
        sdk.updateState();
    }
}
