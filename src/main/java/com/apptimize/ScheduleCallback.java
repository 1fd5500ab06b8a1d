/*
 * When run, calls capture on the manager of the SchedulerTask it was built with; the delay comes
 * from requestUpdate's postDelayed.
 */
package com.apptimize;

/**
 * Takes the screenshot that a delayed update asked for.
 */
class ScheduleCallback extends AsyncTask {
    final SchedulerTask task;

    ScheduleCallback(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.capture();
    }
}
