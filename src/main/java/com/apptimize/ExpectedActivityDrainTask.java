/*
 * Async task that drains the dispatcher's queue for the expected activity; both come from the
 * wrapped ExpectedActivityTask.
 */
package com.apptimize;

class ExpectedActivityDrainTask extends AsyncTask {
    final ExpectedActivityTask task;

    ExpectedActivityDrainTask(final ExpectedActivityTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        UiThreadDispatcher.accessDrainQueue(task.dispatcher, task.expectedActivity);
    }

}
