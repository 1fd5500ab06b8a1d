package com.apptimize;

import org.json.JSONObject;

/**
 * The second storage slot of an {@link ExperimentManager}'s snapshots: snapshots found there
 * are taken when the first slot held none, and the slot is cleared on the next save.
 */
final class SecondarySnapshotSlot extends SnapshotSlot {
    SecondarySnapshotSlot(ExperimentManager owner, AgentContext context) {
        super(owner, context);
    }

    @Override
    public String getKey() {
        return ExperimentManager.tag + ".snapshots";
    }

    @Override
    void take(ConfigUpdate state) {
        if (owner.state.getSnapshotMap().isEmpty() && owner.state.getSnapshotList().isEmpty()) {
            owner.state = state;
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
