/*
 * Base of the values a change sets, each with a shared payload string. fromJson picks the subclass
 * by whether the TriggerBinding.TRIGGER key is present, and falls back to a property binding.
 * toJson writes the payload, leaving the key out when the payload is null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a change sets at the end of its path: a property value ({@link PropertyBinding}) or a
 * rule that fires on a trigger ({@link TriggerBinding}). Each carries the payload reported when it takes
 * effect.
 */
public abstract class Binding {
    static final String PAYLOAD = "payload";

    private final String payload;

    Binding(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public static Binding fromJson(JSONObject json) throws JSONException {
        if (json.has(TriggerBinding.TRIGGER)) {
            return TriggerBinding.fromJson(json);
        }
        return PropertyBinding.fromJson(json);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(PAYLOAD, payload);
        return json;
    }
}
