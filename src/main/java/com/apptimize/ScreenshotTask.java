/*
 * Async task whose run passes its activity and bitmap to the screenshot manager's
 * processScreenshot, with null as the third argument and true as the fourth.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotTask extends AsyncTask {
    
	final Activity activity;
	final Bitmap shotBitmap;
	final ScreenshotManager screenshotManager;
    
	ScreenshotTask(ScreenshotManager screenshotManager, Activity activity, Bitmap shotBitmap) {
		this.screenshotManager = screenshotManager;
		this.activity = activity;
		this.shotBitmap = shotBitmap;
	}
    
	@Override
	public void run() {
		this.screenshotManager.processScreenshot(this.activity, this.shotBitmap, null, true);
	}

}
