/*
 * On run, queues a callback on the dispatcher that receives the activity. A null activity does
 * nothing. Otherwise the callback registers that activity's events with the enrollment manager.
 * Only when the tracker tracks the activity does it attach listeners to the viewer built for it
 * and to its window's decor view.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Run when an activity is resumed: registers the activity's screen events and, for a tracked
 * activity, builds or refreshes the observers of its views and listens to their layout.
 */
class RegisterActivityTask extends AsyncTask {
    final ViewTracker tracker;

    RegisterActivityTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.scheduler.processEvent(new QueuedActivityTask() {
            @Override
            public void onActivity(Activity activity) {
                if (activity == null) {
                    return;
                }
                tracker.enrollmentManager.registerEvents(tracker.getActivityEvents(activity));
                if (tracker.shouldTrack(activity)) {
                    tracker.attachListeners(tracker.getActivityViewer(activity), activity.getWindow().getDecorView());
                }
            }
        });
    }
}
