/*
 * Storage slot for a VariableRegistry's cache: setValue rebuilds the whole cache from JSON and
 * getValue writes it back, both under the registry's lock.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Keeps the namespaced values of a {@link VariableRegistry} in storage.
 */
final class PrimaryVariableSlot implements VariableProvider<JSONObject> {
    final VariableRegistry owner;

    PrimaryVariableSlot(VariableRegistry owner) {
        this.owner = owner;
    }

    @Override
    public String getKey() {
        return VariableRegistry.TAG;
    }

    @Override
    public void setValue(JSONObject value) {
        // A null value keeps the current cache instead of emptying it.
        if (value == null) {
            return;
        }
        synchronized (owner) {
            // The new cache replaces the old one whole; nothing is merged.
            owner.cache = PrefixedStore.fromJson(value);
        }
    }

    @Override
    public JSONObject getValue() {
        synchronized (owner) {
            return owner.cache.toJson();
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
