package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A storage slot of an {@link ExperimentManager}'s snapshots: decodes what the slot holds and
 * hands it to {@link #take} under the owner's lock.
 */
abstract class SnapshotSlot implements VariableProvider<JSONObject> {
    final ExperimentManager owner;
    final AgentContext context;

    SnapshotSlot(ExperimentManager owner, AgentContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            ConfigUpdate state = ConfigUpdate.fromJson(value, context);
            synchronized (owner) {
                take(state);
            }
        } catch (JSONException e) {
            ApptimizeLog.warning(ExperimentManager.tag, e.getMessage(), e);
            context.getErrorReporter().report(EventKey.JSON_ERROR, e);
        }
    }

    /**
     * Takes the snapshots read from the slot; called holding the owner's lock.
     */
    abstract void take(ConfigUpdate state);
}
