package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class HierarchyRetryTask extends AsyncTask {
    final Bitmap            shotBitmap;
    final JSONArray         viewHierarchy;
    final ScreenshotManager manager;

    HierarchyRetryTask(final ScreenshotManager manager,
                       final Bitmap shotBitmap,
                       final JSONArray viewHierarchy) {
        this.manager = manager;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
         try {
             // Upload the screenshot with the next index
            final int newIndex = manager.screenshotIndex + 1;
            final JSONObject message = manager.uploadScreenshot(shotBitmap, manager.screenId, newIndex, viewHierarchy);

            // Nothing to send when no object was returned
            if (message != null) {
                manager.sendMessage(message);
                manager.screenshotIndex = newIndex;
            }

        } catch (final UploadException e) {
            // The upload failed, try again after a delay
            manager.retryScheduler.schedule(200L);
        }
    }

}
