/*
 * A task that, when run, passes a SchedulerCallback built on itself to its UiThreadDispatcher's
 * runGuarded; the ScreenshotManager is kept in a field beside the dispatcher.
 */
package com.apptimize;

class GuardedCaptureTask extends AsyncTask {
    
    final UiThreadDispatcher scheduler;
    
    final ScreenshotManager screenshotManager;
    
    GuardedCaptureTask(ScreenshotManager screenshotManager, UiThreadDispatcher scheduler) {
        this.screenshotManager = screenshotManager;
        this.scheduler = scheduler;
    }
    
    @Override
    public void run() {
        this.scheduler.runGuarded(new SchedulerCallback(this));
    }
}
