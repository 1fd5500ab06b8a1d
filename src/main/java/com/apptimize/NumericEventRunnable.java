/*
 * Tracks one event with a value on the SDK's thread, after three checks. A blocked call returns
 * quietly; a missing tracker or a null event name is logged as a forced warning and the event is
 * dropped.
 */
package com.apptimize;

/** Tracks a named event with a value, on the SDK's thread. */
class NumericEventRunnable extends AsyncTask {
    final NumericEventTask task;

    NumericEventRunnable(NumericEventTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (VariableResolver.isBlocked("track(" + task.eventName + ", " + task.value + ")")) {
            return;
        }
        if (Apptimize.eventTracker == null) {
            ApptimizeLog.warningForced(Apptimize.TAG, "SDK not set up; event " + task.eventName + " is not tracked");
        } else if (task.eventName == null) {
            ApptimizeLog.warningForced(Apptimize.TAG, "An event without a name is not tracked");
        } else {
            Apptimize.eventTracker.trackEvent(task.eventName, task.value);
        }
    }
}
