package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports its payload when the view it is bound to meets its trigger.
 */
public class Rule2 extends Binding {
    static final String TRIGGER = "trigger";

    private final String trigger;

    public Rule2(String trigger, String payload) {
        super(payload);
        this.trigger = trigger;
    }

    public static Rule2 fromJson(JSONObject json) throws JSONException {
        return new Rule2(json.getString(TRIGGER), json.optString(PAYLOAD, null));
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
