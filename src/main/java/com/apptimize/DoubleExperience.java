/*
 * Gives a key a double value, with its default flag, targeting and trigger, tagged with the double
 * type.
 */
package com.apptimize;

/**
 * Component that gives a double value to a key.
 */
public class DoubleExperience extends ValueComponent<Double> {
    private static final String TYPE = "double";

    public DoubleExperience(String key, Double value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, value, usesDefault, targeting, trigger, TYPE);
    }
}
