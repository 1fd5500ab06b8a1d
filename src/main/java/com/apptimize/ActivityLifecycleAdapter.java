/*
 * Relays activity lifecycle callbacks to a view tracker: resuming an activity registers it,
 * pausing unregisters it, and stopping sends a separate stop notice, while created, started,
 * destroyed and save-state callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter implements ActivityListener {

    final ViewTracker viewTracker;

    private ActivityLifecycleAdapter(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    ActivityLifecycleAdapter(ViewTracker viewTracker, EmptyHolder marker) {
        this(viewTracker);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Registration lasts from resume to pause, so by the time a stop arrives the tracker has
        // already unregistered the activity.
        viewTracker.unregisterActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        viewTracker.registerActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        viewTracker.onActivityStopped(activity);
    }

}
