/*
 * A value provider that parses text into a JSONObject; malformed text throws JSONException to the
 * caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses {@code JSONObject}s from JSON strings.
 */
final class JSONObjectValueCoder implements ValueProvider<JSONObject> {

    @Override
    public JSONObject get(String json) throws JSONException {
        return new JSONObject(json);
    }
}
