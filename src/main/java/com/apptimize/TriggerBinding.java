/*
 * Adds a trigger name to a binding's payload. fromJson requires the trigger but lets the payload
 * be missing, which gives null. toJson adds the trigger to the parent's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports its payload when the view it is bound to meets its trigger.
 */
public class TriggerBinding extends Binding {
    static final String TRIGGER = "trigger";

    private final String trigger;

    public TriggerBinding(String trigger, String payload) {
        super(payload);
        this.trigger = trigger;
    }

    public static TriggerBinding fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when "trigger" is absent, so a binding without a trigger
        // cannot be parsed.
        return new TriggerBinding(json.getString(TRIGGER), json.optString(PAYLOAD, null));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(TRIGGER, trigger);
        return json;
    }

    public String getTrigger() {
        return trigger;
    }
}
