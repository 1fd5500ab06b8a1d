/*
 * Immutable named property with an ordered list of targeting conditions, read from and written to
 * rule JSON and visited as a leaf node.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named property of the experiment's context, decided by its rules.
 */
public class Property implements VisitableTarget, Visitable {
    private static final String NAME = "name";
    private static final String CONDITIONS = "conditions";

    private final String name;
    private final List<Condition> conditions;

    Property(String name, List<Condition> conditions) {
        this.name = name;
        // The copy means changes to the caller's list do not reach the property; a null list
        // throws.
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    public static Property fromJson(JSONObject json, AgentContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        JSONArray conditionsJson = json.optJSONArray(CONDITIONS);
        // A missing "conditions" array gives an empty list rather than an error.
        if (conditionsJson != null) {
            for (int i = 0; i < conditionsJson.length(); i++) {
                conditions.add(Condition.fromJson(conditionsJson.getJSONObject(i), context));
            }
        }
        // "name" is required: getString throws JSONException when it is absent, after the
        // conditions were already parsed.
        return new Property(json.getString(NAME), conditions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        // Empty conditions are left out, so {"name":"x"} reads in and writes back the same.
        if (!conditions.isEmpty()) {
            json.put(CONDITIONS, Condition.toJsonArray(conditions));
        }
        return json;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getChildren() {
        // No children, so the walk ends at the property itself.
        return Collections.emptyList();
    }
}
