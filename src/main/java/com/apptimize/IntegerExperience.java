/*
 * A value component that binds an integer to a key, passing the integer type name and the other
 * fields straight to ValueComponent.
 */
package com.apptimize;

/**
 * Component that gives an integer value to a key.
 */
public class IntegerExperience extends ValueComponent<Integer> {
    private static final String TYPE = "integer";

    public IntegerExperience(String key, Integer value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, value, usesDefault, targeting, trigger, TYPE);
    }
}
