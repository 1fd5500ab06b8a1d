/*
 * Value component whose type name is fixed to "boolean"; the key, value, default flag, targeting
 * and trigger go to ValueComponent unchanged.
 */
package com.apptimize;

/**
 * Component that gives a boolean value to a key.
 */
public class BooleanExperience extends ValueComponent<Boolean> {
    private static final String TYPE = "boolean";

    public BooleanExperience(String key, Boolean value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, value, usesDefault, targeting, trigger, TYPE);
    }
}
