package com.apptimize;

import org.json.JSONException;

/**
 * Holds one stored value of a {@link SettingsStore}: the storage key, the value to save, and
 * what to do with the value that was read.
 */
interface VariableProvider<T> {

    /**
     * The key the value is stored under.
     */
    String getKey();

    /**
     * Takes the value that was read from storage (null if none was stored).
     */
    void setValue(T value);

    /**
     * The value to store; null removes the stored value.
     */
    T getValue() throws JSONException;

    /**
     * Whether the stored value is to be removed on the next save.
     */
    boolean shouldClear();
}
