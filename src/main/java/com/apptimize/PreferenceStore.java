/*
 * A separate singleton KeyValueStore; the eager static instance gives every caller the same
 * object.
 */
package com.apptimize;

/**
 * The kill switch's store: a preferences file of its own, kept apart from the SDK's
 * {@link KeyValueStore}, with the same reads and writes.
 */
class PreferenceStore extends KeyValueStore {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final PreferenceStore instance = new PreferenceStore();

    static PreferenceStore getInstance() {
        return instance;
    }
}
