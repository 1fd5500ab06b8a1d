/*
 * Storage slot for an ExperimentManager's update state, keyed by the manager's tag: take sets it
 * on the owner, and getValue serializes it under the owner's lock.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the per-variant snapshots of an {@link ExperimentManager} in storage.
 */
final class PrimarySnapshotSlot extends SnapshotSlot {
    PrimarySnapshotSlot(ExperimentManager owner, AgentContext context) {
        super(owner, context);
    }

    @Override
    public String getKey() {
        return ExperimentManager.tag;
    }

    @Override
    void take(ConfigUpdate state) {
        owner.state = state;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        synchronized (owner) {
            // Expects owner.state to be set; unlike the config slot, there is no null check here.
            return owner.state.toJson();
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
