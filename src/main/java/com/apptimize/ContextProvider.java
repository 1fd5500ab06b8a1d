package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value of the app's context under a name (such as a version), compared as a version.
 */
public class ContextProvider extends Provider {
    private final String name;
    private final AgentContext context;

    public ContextProvider(String name, AgentContext context) {
        this.name = name;
        this.context = context;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put("context", name);
    }

    @Override
    public Object getValue(CacheEntry2 data) {
        Lookup lookup = data.getLookup();
        return lookup.hasKey(name) ? lookup.getValue(name) : null;
    }

    @Override
    public boolean isDefined(CacheEntry2 data) {
        return true;
    }

    @Override
    public String toString() {
        return "context " + name;
    }
}
