/*
 * Passes boolean property values through unchanged in both directions, and uses the single stored
 * Class as both the JSON type and the view type.
 */
package com.apptimize;

/**
 * Boolean property values, which the view and the metadata hold alike.
 */
public class BooleanConverter implements Converter<Boolean, Boolean> {
    private final Class<Boolean> type;

    /**
     * Private, so instances come only from forClass, which stores the given class as it is.
     */
    private BooleanConverter(Class<Boolean> type) {
        this.type = type;
    }

    public static BooleanConverter forClass(Class<Boolean> type) {
        return new BooleanConverter(type);
    }

    @Override
    public Boolean toJson(Boolean value) {
        // Identity conversion; a null value comes back as null.
        return value;
    }

    @Override
    public Boolean fromJson(Boolean value) {
        return value;
    }

    @Override
    public Class<Boolean> getType() {
        return type;
    }

    @Override
    public Class<Boolean> getViewType() {
        return type;
    }
}
