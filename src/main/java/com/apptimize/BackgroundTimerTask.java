/*
 * Task that, when run, calls completeStop on the ForegroundTracker it was built with.
 */
package com.apptimize;

/**
 * Runs when the delay after the app's last activity stopped has passed.
 */
class BackgroundTimerTask extends AsyncTask {
    final ForegroundTracker tracker;

    BackgroundTimerTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.completeStop();
    }
}
