/*
 * Async task whose run simply runs the wrapped task on the same thread.
 */
package com.apptimize;

/**
 * Last step of re-applying a definition that is not an experiment: runs the caller's task.
 */
final class FinishTask extends AsyncTask {
    final AsyncTask task;

    FinishTask(ExperimentStateManager manager, AsyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
