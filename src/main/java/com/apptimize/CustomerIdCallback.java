/*
 * A preference migration step that writes or removes the customer user id through the editor it is
 * given, without reading the current preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the app's own user id; a null id removes the stored one.
 */
class CustomerIdCallback implements PreferencesMigrator {
    static final String KEY = "customer_user_id";

    final String customerId;

    CustomerIdCallback(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public void migrate(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // The change takes effect only once the caller commits or applies the editor.
        if (customerId == null) {
            editor.remove(KEY);
        } else {
            editor.putString(KEY, customerId);
        }
    }
}
