/*
 * Runs one queued activity task against the activity captured at construction, with the optional
 * debug hook told before and after the call.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunner extends AsyncTask {
    final UiThreadDispatcher dispatcher;
    final QueuedActivityTask taskToRun;
    final Activity           expectedActivity;

    ActivityTaskRunner(final UiThreadDispatcher dispatcher,
                       final QueuedActivityTask taskToRun,
                       final Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (DebugHooks.hook != null) {
                DebugHooks.hook.beforeTask(taskToRun);
            }
            taskToRun.execute(expectedActivity);
        } finally {
            if (DebugHooks.hook != null) {
                DebugHooks.hook.afterTask();
            }
        }
    }

}
