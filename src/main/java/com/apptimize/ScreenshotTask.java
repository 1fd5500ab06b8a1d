package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotTask extends AsyncTask {
    
	final Activity activity;
	final Bitmap shotBitmap;
	final ScreenshotManager screenshotManager;
    
	ScreenshotTask(ScreenshotManager screenshotManager2, Activity activity2, Bitmap shotBitmap2) {
		this.screenshotManager = screenshotManager2;
		this.activity = activity2;
		this.shotBitmap = shotBitmap2;
	}
    
	@Override
	public void run() {
		this.screenshotManager.processScreenshot(this.activity, this.shotBitmap, null, true);
	}

}
