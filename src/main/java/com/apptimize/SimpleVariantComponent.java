package com.apptimize;

/**
 * Component that gives a string value to a key.
 */
public class SimpleVariantComponent extends ValueComponent<String> {
    public SimpleVariantComponent(String key, String value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, value, usesDefault, targeting, trigger, stringTable[9]);
    }
}
