package com.apptimize;

/**
 * Task for notifying end-user subscribed listener callback when a test is run.
 *
 */
class TestRunNotifyTask extends AsyncTask {
    final EnrollmentManager manager;
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifyTask(EnrollmentManager manager, Apptimize.OnTestRunListener onTestRunListener,
                            ApptimizeTestInfo testInfo, boolean first) {
        this.manager = manager;
        this.onTestRunListenerCopy = onTestRunListener;
        this.testInfo = testInfo;
        this.firstRun = first;
    }

    @Override
    public void run() {
        onTestRunListenerCopy.onTestRun(
                testInfo, firstRun
                        ? Apptimize.IsFirstTestRun.YES
                        : Apptimize.IsFirstTestRun.NO);
    }
}
