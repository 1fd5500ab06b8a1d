/*
 * Calls reset on the stored view tracker whenever this task is run.
 */
package com.apptimize;

class DeferredRefreshTask extends AsyncTask {
    final ViewTracker tracker;

    DeferredRefreshTask(final ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.reset();
    }

}
