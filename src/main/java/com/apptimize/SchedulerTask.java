/*
 * Dispatches a schedule callback through the UI thread dispatcher, handing it this task, which
 * carries the screenshot manager.
 */
package com.apptimize;

class SchedulerTask extends AsyncTask {
    final UiThreadDispatcher scheduler;
    final ScreenshotManager manager;

    SchedulerTask(final ScreenshotManager manager, final UiThreadDispatcher scheduler) {
        this.manager = manager;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.dispatch(new ScheduleCallback(this));
    }

}
