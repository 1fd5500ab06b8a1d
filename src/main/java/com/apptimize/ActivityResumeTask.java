package com.apptimize;

import android.app.Activity;

/**
 * Task for reporting creation and resume of an activity to the lifecycle wrapper.
 *
 */
class ActivityResumeTask extends AsyncTask {
    final ApptimizeRuntime runtime;
    final ActivityLifecycleDispatcher wrapper;
    final Activity activity;

    ActivityResumeTask(ApptimizeRuntime runtime, ActivityLifecycleDispatcher wrapper,
                       Activity activity) {
        this.runtime = runtime;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
