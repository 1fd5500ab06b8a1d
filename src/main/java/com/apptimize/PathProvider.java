package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value the data holds under a name.
 */
public class PathProvider extends Provider {
    private final String path;

    public PathProvider(String path) {
        this.path = path;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put("path", path);
    }

    @Override
    public Object getValue(CacheEntry2 data) {
        Lookup lookup = data.getLookup();
        return lookup.hasKey(path) ? lookup.getValue(path) : null;
    }

    @Override
    public String toString() {
        return "path " + path;
    }
}
