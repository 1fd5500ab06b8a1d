package com.apptimize;

/**
 * Component that gives a integer value to a key.
 */
public class IntegerExperience extends VariantComponent {
    private static final String TYPE = "integer";

    private final Integer value;

    public IntegerExperience(String key, Integer value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, usesDefault, targeting, trigger);
        this.value = value;
    }

    public Integer getValue() {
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
