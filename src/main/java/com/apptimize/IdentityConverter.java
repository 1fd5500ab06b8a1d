/*
 * A converter that returns its argument unchanged in both directions. getType reports
 * Object.class, so a type check against it accepts any non-null value, and the view type is the
 * same class.
 */
package com.apptimize;

/**
 * Passes values through unchanged, for properties whose view value is already a JSON value.
 */
public class IdentityConverter<T> implements Converter<T, T> {
    @Override
    public T toJson(T value) {
        return value;
    }

    @Override
    public T fromJson(T value) {
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getType() {
        return (Class<T>) Object.class;
    }

    @Override
    public Class<T> getViewType() {
        return getType();
    }
}
