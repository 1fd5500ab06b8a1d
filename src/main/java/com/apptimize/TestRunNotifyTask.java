/*
 * Delivers one test-run callback to an application listener. It passes the stored test info and
 * converts the boolean first-run flag into Apptimize.IsFirstTestRun.
 */
package com.apptimize;

/**
 * Task for notifying end-user subscribed listener callback when a test is run.
 *
 */
class TestRunNotifyTask extends AsyncTask {
    final EnrollmentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifyTask(EnrollmentManager manager, Apptimize.OnTestRunListener onTestRunListener,
                            ApptimizeTestInfo testInfo, boolean first) {
        this.manager = manager;
        this.listener = onTestRunListener;
        this.testInfo = testInfo;
        this.firstRun = first;
    }

    @Override
    public void run() {
        // A firstRun of true maps to YES and false maps to NO.
        listener.onTestRun(
                testInfo, firstRun
                        ? Apptimize.IsFirstTestRun.YES
                        : Apptimize.IsFirstTestRun.NO);
    }
}
