package com.apptimize;

/**
 * Component that gives a double value to a key.
 */
public class DoubleExperience extends VariantComponent {
    private static final String TYPE = "double";

    private final Double value;

    public DoubleExperience(String key, Double value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, usesDefault, targeting, trigger);
        this.value = value;
    }

    public Double getValue() {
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
