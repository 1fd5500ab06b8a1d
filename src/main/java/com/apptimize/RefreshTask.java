package com.apptimize;

/**
 * Task for dispatching a refresh action.
 *
 */
final class RefreshTask extends AsyncTask {
    @Override
    public void run() {
        Dispatcher.enqueue(new RefreshAction(this));
    }
}
