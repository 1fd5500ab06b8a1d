/*
 * Variant component for list or map values that stores its type name and element type as given,
 * instead of a fixed type name.
 */
package com.apptimize;

/** Component that gives a list or map value to a key; it also names the type of the elements. */
public class CompositeEntry extends VariantComponent {
    private final String type;
    private final String elementType;
    private final Object value;

    public CompositeEntry(String key, String type, String elementType, Object value, boolean usesDefault, Targeting targeting, Trigger trigger) {
        super(key, usesDefault, targeting, trigger);
        this.type = type;
        this.elementType = elementType;
        this.value = value;
    }

    public String getElementType() {
        return elementType;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    protected Object getJsonValue() {
        // null becomes JSONObject.NULL, so the key is still written; other values go through
        // JSONObject.wrap, which turns collections and maps into JSONArray and JSONObject.
        return value == null ? org.json.JSONObject.NULL : org.json.JSONObject.wrap(value);
    }

    @Override
    public String getType() {
        return type;
    }
}
