/*
 * Captures the store, the failing slot's key and the exception when it is created. toString gives
 * the key, a colon and the exception message.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Reports a stored value that could not be turned into text for saving.
 */
final class SaveErrorEvent {
    final SettingsStore store;
    final String key;
    final JSONException error;

    SaveErrorEvent(SettingsStore store, ValueSlot<?> slot, JSONException error) {
        this.store = store;
        this.key = ValueSlot.getHolder(slot).getKey();
        this.error = error;
    }

    @Override
    public String toString() {
        return key + ": " + error.getMessage();
    }
}
