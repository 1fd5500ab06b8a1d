package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that records a boolean value.
 */
public class BooleanEvent extends EventBase {
    static final String TYPE = "boolean";
    private static final String VALUE = "value";

    private final Boolean value;

    public BooleanEvent(long timeInMs, Boolean value) {
        super(timeInMs, value != null && value ? 1 : 0);
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    @Override
    protected void addFields(JSONObject json) throws JSONException {
        json.put(VALUE, value);
    }

    @Override
    protected String getTypeName() {
        return TYPE;
    }
}
