package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that records a string value.
 */
public class StringEvent extends EventBase {
    static final String TYPE = "string";
    private static final String VALUE = "value";

    private final String value;

    public StringEvent(long timeInMs, String value) {
        super(timeInMs, 0);
        this.value = value;
    }

    public String getValue() {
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
