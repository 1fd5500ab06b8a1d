/*
 * A deferred task that passes the captured update to setLatestUpdate when run; both references are
 * fixed at construction.
 */
package com.apptimize;

/**
 * Hands the per-variant snapshots of a merge to the manager, for the state of the user's
 * variants to be read from it.
 */
final class UpdateNotification extends AsyncTask {
    final ExperimentStateManager manager;
    final ConfigUpdate update;

    UpdateNotification(ExperimentStateManager manager, ConfigUpdate update) {
        this.manager = manager;
        this.update = update;
    }

    @Override
    public void run() {
        manager.setLatestUpdate(update);
    }
}
