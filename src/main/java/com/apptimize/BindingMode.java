/*
 * Turns raw metadata values into a property's JSON-side class, and writes object layouts back out.
 * A plain mode has no keys. A mode made by BindingModeBuilder keeps parallel lists of keys and
 * field modes: coerce uses them to demand every key, and format uses them to fill each key from a
 * map keyed by field role. The role constants share classes, so the map tells them apart by
 * instance identity.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind of a JSON-side property value: brings a value read from metadata into the class the
 * property's converter takes. A mode built by {@link BindingModeBuilder} describes a JSON object
 * layout: each key holds a field of the given mode.
 */
public class BindingMode<T> {
    public static final BindingMode<Integer> INTEGER = new BindingMode<Integer>(Integer.class);
    public static final BindingMode<Boolean> BOOLEAN = new BindingMode<Boolean>(Boolean.class);
    public static final BindingMode<String> TEXT = new BindingMode<String>(String.class);

    // Field roles of an object layout.
    public static final BindingMode<String> NAME = new BindingMode<String>(String.class);
    public static final BindingMode<Object> VALUE = new BindingMode<Object>(Object.class);
    public static final BindingMode<String> TYPE = new BindingMode<String>(String.class);

    private final Class<T> type;
    private final List<String> keys;
    private final List<BindingMode<?>> fields;

    BindingMode(Class<T> type) {
        this(type, Collections.<String>emptyList(), Collections.<BindingMode<?>>emptyList());
    }

    BindingMode(Class<T> type, List<String> keys, List<BindingMode<?>> fields) {
        this.type = type;
        // Copied and wrapped, so later changes to the builder's lists cannot reach this mode.
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.fields = Collections.unmodifiableList(new ArrayList<BindingMode<?>>(fields));
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * Brings a value read from JSON into this mode's class.
     */
    public T coerce(Object value) throws InvalidDataException {
        // Both a Java null and JSON's NULL marker come back as null, whatever the mode.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (type == Integer.class && value instanceof Number) {
            // Any number is narrowed, so 2.9 becomes 2, and a long beyond the int range wraps
            // around.
            return type.cast(((Number) value).intValue());
        }
        if (type == String.class && value instanceof CharSequence) {
            return type.cast(value.toString());
        }
        if (type == JSONObject.class) {
            // A Map is wrapped in a new JSONObject; only the presence of each key is checked, not
            // the mode of each field's value.
            JSONObject object = value instanceof Map ? new JSONObject((Map<?, ?>) value) : null;
            if (value instanceof JSONObject) {
                object = (JSONObject) value;
            }
            if (object == null) {
                throw new InvalidDataException("Not an object: " + value);
            }
            for (String key : keys) {
                if (!object.has(key)) {
                    throw new InvalidDataException("Missing field " + key + " in " + value);
                }
            }
            return type.cast(object);
        }
        // Every other class, such as Boolean, accepts the value only if it already is an instance,
        // so the string "true" fails here.
        if (!type.isInstance(value)) {
            throw new InvalidDataException("Expected " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    /**
     * Writes an object of this layout, taking each field's value by its role; a missing value is
     * written as JSON null.
     */
    public JSONObject format(Map<BindingMode<?>, Object> values) throws JSONException {
        JSONObject json = new JSONObject();
        // Keys and fields have the same length and index order because BindingModeBuilder adds
        // them in pairs; a plain mode writes an empty object.
        for (int i = 0; i < keys.size(); i++) {
            Object value = values.get(fields.get(i));
            json.put(keys.get(i), value == null ? JSONObject.NULL : value);
        }
        return json;
    }
}
