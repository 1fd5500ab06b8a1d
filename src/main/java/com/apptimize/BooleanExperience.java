package com.apptimize;

/**
 * Component that gives a boolean value to a key.
 */
public class BooleanExperience extends VariantComponent {
    private static final String TYPE = "boolean";

    private final Boolean value;

    public BooleanExperience(String key, Boolean value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, usesDefault, targeting, trigger);
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    @Override
    protected Object getJsonValue() {
        return value;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
