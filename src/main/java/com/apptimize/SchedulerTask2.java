package com.apptimize;

class SchedulerTask2 extends AsyncTask {
    
    final UiThreadDispatcher scheduler;
    
    final ScreenshotManager screenshotManager;
    
    SchedulerTask2(ScreenshotManager screenshotManager2, UiThreadDispatcher scheduler2) {
        this.screenshotManager = screenshotManager2;
        this.scheduler = scheduler2;
    }
    
    @Override
    public void run() {
        this.scheduler.runGuarded(new SchedulerCallback(this));
    }
}
