/*
 * Reduces the full activity lifecycle to the two events that ForegroundTracker takes. Starts and
 * stops go unchanged to the tracker given at construction, and every other callback does nothing.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes activity starts and stops on to the ForegroundTracker.
 */
class ActivityStateObserver implements ActivityListener {
    /**
     * Set once in the constructor. This class only forwards to the tracker and reads nothing back.
     */
    final ForegroundTracker tracker;

    ActivityStateObserver(ForegroundTracker tracker, EmptyHolder marker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
