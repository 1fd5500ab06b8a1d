/*
 * Async task that hands a callback to the tracker's scheduler. Once the scheduler supplies the
 * current activity, the callback registers the fragment's events with the enrollment manager. If
 * the activity is tracked, it also attaches listeners from the fragment's root view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Run when a fragment's view is created: registers the fragment's screen events and, in a
 * tracked activity, builds the observers of the fragment's views.
 */
class FragmentViewCreatedTask extends AsyncTask {
    final ViewTracker tracker;
    final FragmentRef fragment;
    final View rootView;

    FragmentViewCreatedTask(ViewTracker tracker, FragmentRef fragment, View rootView) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public void run() {
        tracker.scheduler.processEvent(new QueuedActivityTask() {
            @Override
            public void onActivity(Activity activity) {
                // Without an activity there is nothing to look the fragment up against, so nothing
                // is done.
                if (activity == null) {
                    return;
                }
                // Events are registered even for an activity that is not tracked; only attaching
                // listeners depends on shouldTrack.
                tracker.enrollmentManager.registerEvents(tracker.getFragmentEvents(activity, fragment));
                if (tracker.shouldTrack(activity)) {
                    tracker.attachListeners(tracker.getFragmentViewer(activity, fragment, rootView), rootView);
                }
            }
        });
    }
}
