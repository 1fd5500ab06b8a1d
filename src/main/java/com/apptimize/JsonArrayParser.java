package com.apptimize;

import org.json.JSONArray;

/**
 * Parses {@code JSONArray}s from JSON strings.
 */
final class JsonArrayParser implements ValueProvider<JSONArray> {

    @Override
    public JSONArray get(String json) {
        return new JSONArray(json);
    }
}
