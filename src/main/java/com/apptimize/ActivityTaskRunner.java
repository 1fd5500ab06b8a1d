package com.apptimize;

import android.app.Activity;

class ActivityTaskRunner extends AsyncTask {
    final UiThreadDispatcher dispatcher;
    final ActivityTask       taskToRun;
    final Activity           expectedActivity;

    ActivityTaskRunner(final UiThreadDispatcher dispatcher,
                       final ActivityTask taskToRun,
                       final Activity expectedActivity) {
        this.dispatcher = dispatcher;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        try {
            if (DebugHooks.taskListener != null) {
                DebugHooks.taskListener.taskStarted(taskToRun);
            }
            taskToRun.execute(expectedActivity);
        } finally {
            if (DebugHooks.taskListener != null) {
                DebugHooks.taskListener.taskFinished();
            }
        }
    }

}
