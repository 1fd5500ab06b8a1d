/*
 * Both directions build a new object in which each key's value is read as a double and clamped to
 * the range 0 to 1. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0. The input object is left
 * unchanged.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Colour channels in JSON: each channel value is kept within 0..1.
 */
public class RgbConverter implements Converter<JSONObject, JSONObject> {
    @Override
    public JSONObject toJson(JSONObject channels) throws JSONException {
        return clamp(channels);
    }

    @Override
    public JSONObject fromJson(JSONObject channels) throws JSONException {
        return clamp(channels);
    }

    private static JSONObject clamp(JSONObject channels) throws JSONException {
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = channels.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getDouble throws JSONException for a value that cannot be read as a number, which
            // fails the whole conversion.
            result.put(key, Math.max(0.0, Math.min(1.0, channels.getDouble(key))));
        }
        return result;
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }

    @Override
    public Class<JSONObject> getViewType() {
        return JSONObject.class;
    }
}
