/*
 * Boolean value event whose numeric value is 1 for true and 0 for false or null.
 */
package com.apptimize;

/**
 * Event that records a boolean value.
 */
public class BooleanEvent extends ValueEvent<Boolean> {
    static final String TYPE = "boolean";

    public BooleanEvent(long timeInMs, Boolean value) {
        // The null check comes first so that a null Boolean counts as 0 instead of failing on
        // unboxing.
        super(timeInMs, value != null && value ? 1 : 0, TYPE, value);
    }
}
