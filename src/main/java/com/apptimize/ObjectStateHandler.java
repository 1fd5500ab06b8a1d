package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the per-variant snapshots of an {@link ExperimentManager} in storage.
 */
final class ObjectStateHandler implements VariableProvider<JSONObject> {
    final ExperimentManager owner;
    final AgentContext context;

    ObjectStateHandler(ExperimentManager owner, AgentContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public String getKey() {
        return ExperimentManager.tag;
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            ConfigUpdate state = ConfigUpdate.fromJson(value, context);
            synchronized (owner) {
                owner.state = state;
            }
        } catch (JSONException e) {
            ApptimizeLog.warning(ExperimentManager.tag, e.getMessage(), e);
            context.getErrorReporter().report(EventKey.JSON_ERROR, e);
        }
    }

    @Override
    public JSONObject getValue() throws JSONException {
        synchronized (owner) {
            return owner.state.toJson();
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
