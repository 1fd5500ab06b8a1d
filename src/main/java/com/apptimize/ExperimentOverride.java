/*
 * Override node of an experiment tree. fromJson reads an optional id, two optional rule lists and
 * a required action; toJson writes them back, leaving out a null id and any empty list. The lists
 * are copied and wrapped unmodifiable at construction, so the getters return them directly. As a
 * Visitable it has no children and returns the visitor's own answer. As a FilterItem, getActionId
 * returns the override's id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action that applies instead of bucketing when its rules match for a user whom the experiment
 * targets: when any of the first list matches, or all of the second.
 */
public class ExperimentOverride implements Visitable, FilterItem {
    private static final String ID = "id";
    private static final String ANY = "any";
    private static final String ALL = "all";
    private static final String ACTION = "action";

    private final Long id;
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final Action action;

    ExperimentOverride(Long id, List<Condition> anyConditions, List<Condition> allConditions, Action action) {
        this.id = id;
        // Copies, so later changes to the caller's lists do not reach this override.
        this.anyConditions = Collections.unmodifiableList(new ArrayList<>(anyConditions));
        this.allConditions = Collections.unmodifiableList(new ArrayList<>(allConditions));
        this.action = action;
    }

    public static ExperimentOverride fromJson(JSONObject json, AgentContext context) throws JSONException {
        // Checking has before getLong makes a missing id null rather than 0.
        Long id = json.has(ID) ? json.getLong(ID) : null;
        return new ExperimentOverride(id,
                readConditions(json.optJSONArray(ANY), context),
                readConditions(json.optJSONArray(ALL), context),
                Action.fromJson(json.getJSONObject(ACTION)));
    }

    private static List<Condition> readConditions(JSONArray array, AgentContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        // A missing array reads as an empty list, which toJson in turn leaves out, so an override
        // keeps the same shape when read and written again.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.fromJson(array.getJSONObject(i), context));
            }
        }
        return conditions;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips a null id, so no id key is written.
        json.putOpt(ID, id);
        if (!anyConditions.isEmpty()) {
            json.put(ANY, Condition.toJsonArray(anyConditions));
        }
        if (!allConditions.isEmpty()) {
            json.put(ALL, Condition.toJsonArray(allConditions));
        }
        json.put(ACTION, action.toJson());
        return json;
    }

    public List<Condition> getAnyConditions() {
        return anyConditions;
    }

    public List<Condition> getAllConditions() {
        return allConditions;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public Long getActionId() {
        return id;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }
}
