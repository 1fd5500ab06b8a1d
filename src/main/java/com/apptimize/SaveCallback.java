/*
 * Timer task: each run saves every value of the store it was built with.
 */
package com.apptimize;

/**
 * The delayed save of a {@link SettingsStore}.
 */
final class SaveCallback extends AsyncTask {
    final SettingsStore store;

    SaveCallback(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.saveAll();
    }
}
