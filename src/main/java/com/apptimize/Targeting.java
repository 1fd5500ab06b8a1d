package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting rules of a node: the conditions a user has to meet.
 */
public class Targeting {
    private static final String KEY = "targeting";

    /**
     * No targeting rules.
     */
    public static final Targeting DEFAULT = new Targeting(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    Targeting(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    /**
     * Reads the rule list of the node's JSON; a node without one has no rules.
     */
    public static Targeting fromJson(JSONObject json, AgentContext context) throws JSONException {
        JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        return new Targeting(conditions);
    }

    /**
     * Writes the rule list into the node's JSON, if there is one.
     */
    public void writeTo(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(KEY, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
