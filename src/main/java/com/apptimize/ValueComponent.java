/*
 * Stores a key's typed value along with a type string. getValue and getJsonValue return the same
 * object, so the value goes into JSON as is.
 */
package com.apptimize;

/**
 * Component that gives a typed value to a key.
 */
abstract class ValueComponent<T> extends VariantComponent {
    private final String type;
    private final T value;

    ValueComponent(String key, T value, boolean usesDefault, Targeting targeting, Trigger trigger, String type) {
        super(key, usesDefault, targeting, trigger);
        this.type = type;
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    protected Object getJsonValue() {
        return value;
    }

    @Override
    public String getType() {
        return type;
    }
}
