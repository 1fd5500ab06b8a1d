package com.apptimize;

import org.json.JSONObject;

/**
 * The second storage slot of a {@link VariableRegistry}: values kept there without namespace
 * prefixes are taken into the default namespace when the first slot held none, and the slot is
 * cleared on the next save.
 */
final class SecondaryVariableSlot implements VariableProvider<JSONObject> {
    final VariableRegistry owner;

    SecondaryVariableSlot(VariableRegistry owner) {
        this.owner = owner;
    }

    @Override
    public String getKey() {
        return VariableRegistry.TAG + "." + VariableScope.DEFAULT.name();
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        synchronized (owner) {
            if (owner.cache.unmodifiableValues().isEmpty()) {
                owner.cache = PrefixedStore.fromJsonPrefixed(value);
            }
        }
    }

    @Override
    public JSONObject getValue() {
        return null;
    }

    @Override
    public boolean shouldClear() {
        return true;
    }
}
