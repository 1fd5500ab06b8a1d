/*
 * When run, calls capture on the screenshot manager held by its GuardedCaptureTask, which flush
 * posts without delay.
 */
package com.apptimize;

/**
 * Takes the screenshot that an immediate update asked for.
 */
class SchedulerCallback extends AsyncTask {
    final GuardedCaptureTask task;

    SchedulerCallback(GuardedCaptureTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.screenshotManager.capture();
    }
}
