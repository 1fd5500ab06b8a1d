/*
 * Passes its stored activity, screenshot bitmap and view hierarchy to the manager's
 * processScreenshot with the flag false. HierarchyUploadTask makes the same call, but only after
 * sending its hierarchy message; this task sends no message first.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyTask extends AsyncTask {
    final Bitmap           shotBitmap;
    final Activity         activity;
    final JSONArray        viewHierarchy;
    final ScreenshotManager manager;

    ViewHierarchyTask(final ScreenshotManager manager,
                      final Activity activity,
                      final Bitmap shotBitmap,
                      final JSONArray viewHierarchy) {
        this.manager = manager;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        manager.processScreenshot(activity, shotBitmap, viewHierarchy, false);
    }
}
