/*
 * A queued task that, when run with an Activity, applies the stored JSON view-tree data through
 * the ViewSyncListener's tracker.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityTask extends QueuedActivityTask
{
    final JSONObject setWysiwygData;
    final ViewSyncListener runner;

    WysiwygActivityTask(final ViewSyncListener runner, final JSONObject setWysiwygData) {
        this.runner = runner;
        this.setWysiwygData = setWysiwygData;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        // The tracker is read when the task runs, not at construction.
        this.runner.tracker.applyViewTree(activity, this.setWysiwygData);
    }
}
