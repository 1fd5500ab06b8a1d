package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/**
 * Task for applying requested changes to {@link SharedPreferences}.
 * <p/>
 * Disk writes are permitted with {@link StrictMode#allowThreadDiskWrites()} for the
 * duration of the write and the previous policy is restored afterwards.
 */
class PreferencesWriteTask extends AsyncTask {
    final KeyValueStore store;
    final Context appContext;
    final PreferencesMigrator modifier;

    PreferencesWriteTask(KeyValueStore store, Context appContext, PreferencesMigrator modifier) {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences prefs = store.getPreferences(appContext);

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = prefs.edit();

            modifier.migrate(prefs, editor);

            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
