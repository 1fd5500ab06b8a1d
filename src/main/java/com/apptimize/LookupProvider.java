/*
 * Reads a named value from the data's Lookup. Subclasses fix the kind, which is both the JSON key
 * the name is written under and the prefix of toString; a kind "user" with the name "age" gives
 * {"user": "age"} and "user age".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value the data's lookup holds under a name; the rule's JSON keeps the name under the
 * provider's kind.
 */
abstract class LookupProvider extends Provider {
    private final String kind;
    private final String name;

    LookupProvider(String kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put(kind, name);
    }

    @Override
    public Object getValue(RuleContext data) {
        Lookup lookup = data.getLookup();
        // A missing key gives null, the same result as a key whose stored value is null.
        return lookup.hasKey(name) ? lookup.getValue(name) : null;
    }

    @Override
    public String toString() {
        return kind + " " + name;
    }
}
