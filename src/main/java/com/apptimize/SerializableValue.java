package com.apptimize;

/**
 * A typed value of a property: the key of its type in a {@link ConverterSerializer}, its JSON
 * payload and the view-side value converted from it.
 */
public class SerializableValue {
    private final String key;
    private final Object payload;
    private final Object value;

    SerializableValue(String key, Object payload, Object value) {
        this.key = key;
        this.payload = payload;
        this.value = value;
    }

    SerializableValue withKey(String key) {
        return new SerializableValue(key, payload, value);
    }

    public String getKey() {
        return key;
    }

    public Object getPayload(ConverterSerializer serializer) {
        return payload;
    }

    public Object getValue() {
        return value;
    }
}
