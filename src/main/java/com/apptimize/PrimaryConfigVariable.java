package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the metadata in force of an {@link ExperimentManager2} in storage, under the key that
 * the manager clears.
 */
final class PrimaryConfigVariable implements VariableProvider<JSONObject> {
    final ExperimentManager2 owner;
    final AgentContext context;

    PrimaryConfigVariable(ExperimentManager2 owner, AgentContext context) {
        this.owner = owner;
        this.context = context;
    }

    /**
     * The storage key of the metadata in force.
     */
    static String key() {
        return ExperimentManager2.strings[3];
    }

    @Override
    public String getKey() {
        return key();
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            ConfigState state = ConfigState.fromJson(value, context);
            synchronized (owner) {
                owner.currentValue = state;
            }
        } catch (SdkException | JSONException e) {
            ApptimizeLog.warningForced(ExperimentManager2.TAG, e.getMessage(), e);
            context.getEventReporter().report(EventKey.CONFIG_ERROR, e);
        }
    }

    @Override
    public JSONObject getValue() throws JSONException {
        synchronized (owner) {
            return owner.currentValue == null ? null : owner.currentValue.toJson();
        }
    }

    @Override
    public boolean shouldClear() {
        return false;
    }
}
