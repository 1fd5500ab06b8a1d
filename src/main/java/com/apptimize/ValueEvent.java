/*
 * Adds a typed value to an event: addFields writes it under "value", and getTypeName returns the
 * name given at construction. StringEvent, for example, passes the number 0 and the type name
 * "string".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that records a typed value besides its number, under the type's name.
 */
abstract class ValueEvent<T> extends EventBase {
    private static final String VALUE = "value";

    private final String typeName;
    private final T value;

    ValueEvent(long timeInMs, double number, String typeName, T value) {
        super(timeInMs, number);
        this.typeName = typeName;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    protected void addFields(JSONObject json) throws JSONException {
        json.put(VALUE, value);
    }

    @Override
    protected String getTypeName() {
        return typeName;
    }
}
