/*
 * Provides a downloaded tag list for a named key. The key's variable in the data's state holds a
 * URL template, Condition.buildUrl fills it with the placeholder values and the revision, and the
 * tags stored for the resulting URL are the value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded tag list that a named key stands for: the key names a URL template in the
 * data's state, and the tag list kept for that URL is the value.
 */
public class KeyProvider extends Provider {
    private final String key;

    public KeyProvider(String key) {
        this.key = key;
    }

    static String getKey(KeyProvider provider) {
        return provider.key;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put("key", key);
    }

    @Override
    public Object getValue(RuleContext data) {
        Object template = data.getState().getVariables().get(key);
        // A missing or non-string variable gives null, as does a URL that cannot be built or one
        // with no tags stored.
        if (!(template instanceof String)) {
            return null;
        }
        String url = Condition.buildUrl((String) template, data.getPlaceholderValues(), data.getRevision());
        return url == null ? null : data.getTags().get(url);
    }

    @Override
    public String toString() {
        return "key " + key;
    }
}
