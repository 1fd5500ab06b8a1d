package com.apptimize;

class GuardedCaptureTask extends AsyncTask {
    
    final UiThreadDispatcher scheduler;
    
    final ScreenshotManager screenshotManager;
    
    GuardedCaptureTask(ScreenshotManager screenshotManager2, UiThreadDispatcher scheduler2) {
        this.screenshotManager = screenshotManager2;
        this.scheduler = scheduler2;
    }
    
    @Override
    public void run() {
        this.scheduler.runGuarded(new SchedulerCallback(this));
    }
}
