package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trigger rules of a node: the conditions under which it applies.
 */
public class Trigger {
    private static final String KEY = "trigger";

    /**
     * No targeting rules.
     */
    public static final Trigger DEFAULT = new Trigger(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    Trigger(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    /**
     * Reads the rule list of the node's JSON; a node without one has no rules.
     */
    public static Trigger fromJson(JSONObject json, AgentContext context) throws JSONException {
        JSONArray array = json.optJSONArray(KEY);
        if (array == null) {
            return DEFAULT;
        }
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        return new Trigger(conditions);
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
