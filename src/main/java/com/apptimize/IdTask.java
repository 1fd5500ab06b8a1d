package com.apptimize;

final class IdTask extends AsyncTask {

    final String id;

    IdTask(final String id) {
        super();
        this.id = id;
    }

    @Override
    public void run() {
        Dispatcher.dispatch(new ReportTask(this));
    }
}
