package com.apptimize;

import android.content.SharedPreferences;

/**
 * Preference migration function.
 */
public interface PreferencesMigrator {

    /**
     * Migrates stored preferences, writing changes through the given editor.
     */
    public void migrate(final SharedPreferences prefs, final SharedPreferences.Editor editor);

}
