/*
 * Base task handed an activity; execute is final so every run reaches onActivity the same way.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A task that UiThreadDispatcher queues for an activity and runs on it once it is resumed.
 */
abstract class QueuedActivityTask {

    final void execute(Activity activity) {
        onActivity(activity);
    }

    public abstract void onActivity(Activity activity);
}
