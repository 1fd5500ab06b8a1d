/*
 * A preferences migration that yields the install id. An id already stored under install_id is
 * reused; otherwise a random UUID is made and put in the editor. Either way the id ends up in the
 * shared reference, for the caller to read after the run.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the install id, making and storing a new one the first time; the id is left in the
 * given reference.
 */
class InstallIdCallback implements PreferencesMigrator {
    static final String KEY = "install_id";

    final AtomicReference<String> result;

    InstallIdCallback(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void migrate(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(KEY, id);
        }
        result.set(id);
    }
}
