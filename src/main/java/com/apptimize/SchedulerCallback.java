package com.apptimize;

/**
 * Takes the screenshot that an immediate update asked for.
 */
class SchedulerCallback extends AsyncTask {
    final SchedulerTask2 task;

    SchedulerCallback(SchedulerTask2 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.screenshotManager.capture();
    }
}
