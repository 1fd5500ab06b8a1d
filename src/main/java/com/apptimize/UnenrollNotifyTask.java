/*
 * Delivers one unenrollment callback to an application listener with the stored test info and
 * reason, after emitting a trace message. That message is decoded once at class load by XOR-ing
 * each character with a key chosen by index modulo 5.
 */
package com.apptimize;

/**
 * Task for notifying end-user subscribed listener callback when end-user is unenrolled
 * from a test, passing the unenrollment reason.
 *
 */
class UnenrollNotifyTask extends AsyncTask {
    final EnrollmentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;
    private final static String MESSAGE;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // For example, index 7 gives 7 mod 5 = 2 and so key 68, while index 4 falls to the
            // default key 127.
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        MESSAGE = new String(chars).intern();
    }

    UnenrollNotifyTask(EnrollmentManager manager,
                               Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListener,
                               ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = onTestEnrollmentChangedListener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The trace runs before the listener, so it is emitted even if the callback throws.
        DebugHooks.trace(MESSAGE);
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
