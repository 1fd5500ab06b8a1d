package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second storage slot of an {@link ExperimentManager}'s snapshots: snapshots found there
 * are taken when the first slot held none, and the slot is cleared on the next save.
 */
final class ObjectStateListener implements VariableProvider<JSONObject> {
    final ExperimentManager owner;
    final AgentContext context;

    ObjectStateListener(ExperimentManager owner, AgentContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public String getKey() {
        return ExperimentManager.tag + ".snapshots";
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            ConfigUpdate state = ConfigUpdate.fromJson(value, context);
            synchronized (owner) {
                if (owner.state.getSnapshotMap().isEmpty() && owner.state.getSnapshotList().isEmpty()) {
                    owner.state = state;
                }
            }
        } catch (JSONException e) {
            ApptimizeLog.warning(ExperimentManager.tag, e.getMessage(), e);
            context.getErrorReporter().report(EventKey.JSON_ERROR, e);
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
