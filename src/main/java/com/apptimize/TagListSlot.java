/*
 * Bridges a tag store and stored data under the key "tags". setValue rebuilds the store's map from
 * stored JSON, getValue turns the current map back into JSON, and shouldClear asks for removal
 * when the store holds no lists.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a tag store's tag lists in storage, as a JSON object from tag list URL to the array of
 * its tags.
 */
class TagListSlot implements VariableProvider<JSONObject> {
    private static final String KEY = "tags";

    private final TagStore store;

    TagListSlot(TagStore store) {
        this.store = store;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public void setValue(JSONObject value) {
        Map<String, Set<String>> tags = new HashMap<>();
        // A null value leaves an empty map, which clears the store's lists.
        if (value != null) {
            Iterator<String> urls = value.keys();
            while (urls.hasNext()) {
                String url = urls.next();
                JSONArray list = value.optJSONArray(url);
                Set<String> set = new HashSet<>();
                // A URL whose value is not an array is still kept, with an empty set.
                for (int i = 0; list != null && i < list.length(); i++) {
                    set.add(list.optString(i));
                }
                tags.put(url, set);
            }
        }
        // The new map is built outside the lock and swapped in whole as a read-only map, so
        // readers see either the old lists or the new ones.
        synchronized (store) {
            store.tags = Collections.unmodifiableMap(tags);
        }
    }

    @Override
    public JSONObject getValue() throws JSONException {
        JSONObject json = new JSONObject();
        // Each set becomes a JSON array whose element order follows the set's iteration.
        for (Map.Entry<String, Set<String>> entry : store.getTags().entrySet()) {
            json.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return json;
    }

    @Override
    public boolean shouldClear() {
        return store.getTags().isEmpty();
    }
}
