package com.apptimize;

import org.json.JSONObject;

/**
 * The second storage slot of a {@link ConfigStateStore}'s metadata: metadata found there is
 * taken when the first slot held none, and the slot is cleared on the next save.
 */
final class SecondaryConfigVariable extends ConfigStateSlot {
    SecondaryConfigVariable(ConfigStateStore owner, AgentContext context) {
        super(owner, context);
    }

    @Override
    public String getKey() {
        return ConfigStateStore.TAG;
    }

    @Override
    void take(ConfigState state) {
        if (owner.currentValue == null) {
            owner.currentValue = state;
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
