/*
 * Immutable binding of a key to a value, with an optional type and nested type, read from and
 * written to JSON on top of the Binding fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the named property of a view to a value. The type names the kind of value (and the
 * nested type the kind inside a typed value), which tells whether it needs images loaded first.
 */
public class PropertyBinding extends Binding {
    static final String KEY = "key";
    static final String VALUE = "value";
    static final String TYPE = "type";
    static final String NESTED_TYPE = "nestedType";

    private final String key;
    private final Object value;
    private final String type;
    private final String nestedType;

    public PropertyBinding(String key, Object value, String type, String nestedType, String payload) {
        super(payload);
        this.key = key;
        this.value = value;
        this.type = type;
        this.nestedType = nestedType;
    }

    public static PropertyBinding fromJson(JSONObject json) throws JSONException {
        // key and value are required and throw when absent; type, nested type and payload default
        // to null.
        return new PropertyBinding(json.getString(KEY), json.get(VALUE), json.optString(TYPE, null),
                json.optString(NESTED_TYPE, null), json.optString(PAYLOAD, null));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(KEY, key);
        json.put(VALUE, value);
        // putOpt leaves out a null type or nested type, so a binding read without them writes back
        // without them.
        json.putOpt(TYPE, type);
        json.putOpt(NESTED_TYPE, nestedType);
        return json;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getNestedType() {
        return nestedType;
    }

    @Override
    public String toString() {
        // For logs: key alpha with value 0.5 prints alpha=0.5.
        return key + "=" + value;
    }
}
