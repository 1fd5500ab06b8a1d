/*
 * Storage slot for a ConfigStateStore's current state: take puts a loaded state on the owner, and
 * getValue serializes it under the owner's lock.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the metadata in force of a {@link ConfigStateStore} in storage, under the key that
 * the manager clears.
 */
final class PrimaryConfigVariable extends ConfigStateSlot {
    PrimaryConfigVariable(ConfigStateStore owner, AgentContext context) {
        super(owner, context);
    }

    /**
     * The storage key of the metadata in force.
     */
    static String key() {
        // Read from the store's string table at index 3, so it matches wherever else the store
        // uses that entry.
        return ConfigStateStore.strings[3];
    }

    @Override
    public String getKey() {
        return key();
    }

    @Override
    void take(ConfigState state) {
        owner.currentValue = state;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        synchronized (owner) {
            // Gives null when no state is in force.
            return owner.currentValue == null ? null : owner.currentValue.toJson();
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
