/*
 * Holds an id and, when run, dispatches a new ReportTask built from this task.
 */
package com.apptimize;

final class IdTask extends AsyncTask {

    final String id;

    IdTask(final String id) {
        this.id = id;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(new ReportTask(this));
    }
}
