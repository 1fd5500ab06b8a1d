package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityTask extends QueuedActivityTask
{
    final JSONObject setWysiwygData;
    final ActivityTaskRunner2 runner;

    WysiwygActivityTask(final ActivityTaskRunner2 activityTaskRunner2, final JSONObject setWysiwygData) {
        super();
        this.runner = activityTaskRunner2;
        this.setWysiwygData = setWysiwygData;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        this.runner.tracker.applyViewTree(activity, this.setWysiwygData);
    }
}
