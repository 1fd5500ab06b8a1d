package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses {@code JSONArray}s from JSON strings.
 */
final class JsonArrayParser implements ValueProvider<JSONArray> {

    @Override
    public JSONArray get(String json) throws JSONException {
        return new JSONArray(json);
    }
}
