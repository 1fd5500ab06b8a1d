package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second storage slot of an {@link ExperimentManager2}'s metadata: metadata found there is
 * taken when the first slot held none, and the slot is cleared on the next save.
 */
final class SecondaryConfigVariable implements VariableProvider<JSONObject> {
    final ExperimentManager2 owner;
    final AgentContext context;

    SecondaryConfigVariable(ExperimentManager2 owner, AgentContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public String getKey() {
        return ExperimentManager2.TAG;
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            return;
        }
        try {
            ConfigState state = ConfigState.fromJson(value, context);
            synchronized (owner) {
                if (owner.currentValue == null) {
                    owner.currentValue = state;
                }
            }
        } catch (SdkException | JSONException e) {
            ApptimizeLog.warningForced(ExperimentManager2.TAG, e.getMessage(), e);
            context.getEventReporter().report(EventKey.CONFIG_ERROR, e);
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
