/*
 * Base for the storage slots that feed a ConfigStateStore. Each non-null JSON value is parsed into
 * a ConfigState outside the owner's lock, and the result is then passed to the subclass's take
 * while that lock is held.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A storage slot of a {@link ConfigStateStore}'s metadata: decodes what the slot holds and
 * hands it to {@link #take} under the owner's lock.
 */
abstract class ConfigStateSlot implements VariableProvider<JSONObject> {
    final ConfigStateStore owner;
    final AgentContext context;

    ConfigStateSlot(ConfigStateStore owner, AgentContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void setValue(JSONObject value) {
        if (value == null) {
            // A null value is ignored, which leaves the owner's state unchanged.
            return;
        }
        try {
            ConfigState state = ConfigState.fromJson(value, context);
            synchronized (owner) {
                take(state);
            }
        } catch (SdkException | JSONException e) {
            // A parse failure is logged and reported but not rethrown, so take is skipped and the
            // owner keeps its current state.
            ApptimizeLog.warningForced(ConfigStateStore.TAG, e.getMessage(), e);
            context.getEventReporter().report(EventKey.CONFIG_ERROR, e);
        }
    }

    /**
     * Takes the metadata read from the slot; called holding the owner's lock.
     */
    abstract void take(ConfigState state);
}
