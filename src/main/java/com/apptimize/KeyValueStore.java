/*
 * A shared wrapper over one private SharedPreferences file named after the class. Reads relax
 * StrictMode's disk-read check for the call and restore the old policy in a finally block. Writes
 * go through execute, which runs a PreferencesMigrator in a PreferencesWriteTask while holding the
 * store's lock, so executes on one instance run one at a time; putString is one such migrator.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/**
 * The SDK's own {@link SharedPreferences} file: plain string reads and writes, and
 * {@link PreferencesMigrator}s run against it with the disk writes allowed.
 */
class KeyValueStore {
    private static final KeyValueStore instance = new KeyValueStore();

    static KeyValueStore getInstance() {
        return instance;
    }

    /**
     * Opens the preferences file ahead of its first use.
     */
    void initialize(Context context) {
        // The preferences object returned is dropped; the call only gets the file opened early,
        // while disk reads are allowed.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            getPreferences(context.getApplicationContext());
        } finally {
            // Restoring in finally keeps the relaxed policy from staying on the thread even when
            // opening the file throws.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /** The store's own preferences file, named after its class (the app keeps one instance of it per name). */
    SharedPreferences getPreferences(Context context) {
        // The context is always reduced to the application context, so every caller gets the same
        // file whatever context it passes.
        return context.getApplicationContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return getPreferences(context).getString(key, defaultValue);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    void putString(Context context, String key, String value) {
        execute(context, new StringWrite(key, value));
    }

    /**
     * Runs the migrator against the preferences and commits its changes before returning.
     */
    synchronized void execute(Context context, PreferencesMigrator migrator) {
        // The task runs on the calling thread, inside the lock, so execute returns only after the
        // migrator has finished.
        new PreferencesWriteTask(this, context.getApplicationContext(), migrator).run();
    }

    private static final class StringWrite implements PreferencesMigrator {
        private final String key;
        private final String value;

        StringWrite(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public void migrate(SharedPreferences prefs, SharedPreferences.Editor editor) {
            // Only stages the string in the editor; it takes effect when the task running the
            // migrator applies the editor.
            editor.putString(key, value);
        }
    }
}
