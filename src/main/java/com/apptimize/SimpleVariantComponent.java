package com.apptimize;

/**
 * Component that gives a string value to a key.
 */
public class SimpleVariantComponent extends VariantComponent {
    private final String value;

    public SimpleVariantComponent(String key, String value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, usesDefault, targeting, trigger);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected Object getJsonValue() {
        return value;
    }

    @Override
    public String getType() {
        return stringTable[9];
    }
}
