package com.apptimize;

/**
 * Task for notifying SDK that there was a change in user requested offline mode.
 *
 */
final class OfflineModeTask extends AsyncTask {
    final boolean offline;

    OfflineModeTask(boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        Dispatcher.post(new OfflineStateAction(this));
    }
}
