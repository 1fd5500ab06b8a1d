package com.apptimize;

class ActivityResumeTask2 extends AsyncTask {
    final ExpectedActivityTask task;

    ActivityResumeTask2(final ExpectedActivityTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        UiThreadDispatcher.accessDrainQueue(task.dispatcher, task.expectedActivity);
    }

}
