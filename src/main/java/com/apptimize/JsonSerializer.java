/*
 * Converts typed values to and from JSON objects that have a single key. The key names a type and
 * maps to that type's converter, and the payload under the key is converted into the value.
 * Subclasses supply serialize, which toJson delegates to, and write builds the one-key object.
 * fromJson walks the keys and uses the first one that has a converter.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed values in JSON: an object whose one key names the type and holds the payload, which
 * the type's converter turns into the value.
 */
public abstract class JsonSerializer<T extends SerializableValue> implements Converter<JSONObject, T> {
    private final Map<String, Converter<?, ? extends SerializableValue>> converters;

    protected JsonSerializer(Map<String, Converter<?, ? extends SerializableValue>> converters) {
        this.converters = converters;
    }

    public abstract JSONObject serialize(T value);

    public JSONObject write(String key, Object payload) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, payload);
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, carrying the key.
            throw new IllegalArgumentException(key, e);
        }
        return json;
    }

    @Override
    public JSONObject toJson(T value) {
        return serialize(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fromJson(JSONObject json) throws JSONException, InvalidDataException {
        // Keys without a converter are skipped. For {"note": 1, "color": "#fff"} with only color
        // known, note is passed over and the color converter decodes "#fff".
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Converter<Object, ? extends SerializableValue> converter =
                    (Converter<Object, ? extends SerializableValue>) converters.get(key);
            if (converter == null) {
                continue;
            }
            Object payload = json.get(key);
            // A payload of another class fails here instead of reaching the converter, for example
            // a number under a key whose converter takes strings.
            if (!converter.getType().isInstance(payload)) {
                throw new JSONException("Wrong payload for " + key + ": " + payload);
            }
            // withKey tags the decoded value with the type key it came from.
            return (T) converter.fromJson(payload).withKey(key);
        }
        // Reached by an empty object, or by one that has no known key.
        throw new JSONException("No known type in " + json);
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getViewType() {
        return (Class<T>) (Class<?>) SerializableValue.class;
    }
}
