/*
 * Holds an immutable copy of a node's conditions under a fixed JSON key. read turns that key's
 * array into conditions, and writeTo puts them back under the same key. A non-empty list therefore
 * round-trips through JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule list of a node ({@link Targeting} or {@link Trigger}): conditions kept in the node's
 * JSON under the list's key.
 */
abstract class RuleList {
    private final String key;
    private final List<Condition> conditions;

    RuleList(String key, List<Condition> conditions) {
        this.key = key;
        // The copy keeps later changes to the given list from reaching this one; passing null
        // throws.
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    /**
     * Reads the conditions under the key of the node's JSON, or null if the node has none there.
     */
    static List<Condition> read(JSONObject json, String key, AgentContext context) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        // Returns null rather than an empty list, so an absent key can be told apart from an empty
        // array.
        if (array == null) {
            return null;
        }
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An entry that is not a JSON object makes getJSONObject throw, which fails the whole
            // read.
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        return conditions;
    }

    /**
     * Writes the rule list into the node's JSON, if there is one.
     */
    public void writeTo(JSONObject json) throws JSONException {
        // An empty list writes nothing, so it reads back as null rather than as an empty list.
        if (!conditions.isEmpty()) {
            json.put(key, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
