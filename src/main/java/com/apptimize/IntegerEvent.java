package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that records a integer value.
 */
public class IntegerEvent extends EventBase {
    static final String TYPE = "integer";
    private static final String VALUE = "value";

    private final Integer value;

    public IntegerEvent(long timeInMs, Integer value) {
        super(timeInMs, value != null ? value : 0);
        this.value = value;
    }

    public Integer getValue() {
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
