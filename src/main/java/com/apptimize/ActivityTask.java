/*
 * Runnable wrapper that, when executed, hands its stored Activity to the ScreenshotManager's
 * processActivity, so that call can be queued and run later by whatever receives the task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTask extends AsyncTask
{
    final Activity activity;
    final ScreenshotManager screenshotManager;
    
    ActivityTask(final ScreenshotManager screenshotManager, final Activity activity) {
        this.screenshotManager = screenshotManager;
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.screenshotManager.processActivity(this.activity);
    }
}
