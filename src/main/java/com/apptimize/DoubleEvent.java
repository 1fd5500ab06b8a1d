package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that records a double value.
 */
public class DoubleEvent extends EventBase {
    static final String TYPE = "double";
    private static final String VALUE = "value";

    private final Double value;

    public DoubleEvent(long timeInMs, Double value) {
        super(timeInMs, value != null ? value : 0);
        this.value = value;
    }

    public Double getValue() {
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
