/*
 * A hash segment that contributes a fixed string; it serializes as a type tag plus that value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixed string hashed into the bucket (it gives each rule its own bucketing).
 */
public class ConstantHashSegment extends HashSegment {
    static final String TYPE = "constant";
    static final String VALUE_KEY = "value";

    private final String value;

    public ConstantHashSegment(String value) {
        // The parent constructor gets null; everything this segment writes comes from value.
        super(null);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE_KEY, TYPE);
        json.put(VALUE_KEY, value);
        return json;
    }

    @Override
    public String toString() {
        // Prints as constant:value; for example, the value abc prints as constant:abc.
        return TYPE + ":" + value;
    }
}
