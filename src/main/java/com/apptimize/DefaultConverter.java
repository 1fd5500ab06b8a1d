/*
 * An identity converter: the payload passes through unchanged both ways and is only wrapped in, or
 * unwrapped from, a SerializableValue.
 */
package com.apptimize;

/**
 * A value of no special type: the payload is the value.
 */
public class DefaultConverter implements Converter<Object, SerializableValue> {
    @Override
    public Object toJson(SerializableValue value) {
        return value.getValue();
    }

    @Override
    public SerializableValue fromJson(Object payload) {
        // The payload serves as both the stored payload and the value, so toJson returns the same
        // object that fromJson was given.
        return new SerializableValue(null, payload, payload);
    }

    @Override
    public Class<Object> getType() {
        return Object.class;
    }

    @Override
    public Class<SerializableValue> getViewType() {
        return SerializableValue.class;
    }
}
