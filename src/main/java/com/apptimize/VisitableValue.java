package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named set of components that applies without bucketing, stamped with the time it was
 * last changed.
 */
public class VisitableValue implements Container, Visitable {
    private static final String NAME = "name";
    private static final String TIMESTAMP = "timestamp";
    private static final String COMPONENTS = "components";

    private final Targeting targeting;
    private final Trigger trigger;
    private final String name;
    private final long timestamp;
    private final List<KeyBuilder> components;

    VisitableValue(Targeting targeting, Trigger trigger, String name, long timestamp, List<KeyBuilder> components) {
        this.targeting = targeting;
        this.trigger = trigger;
        this.name = name;
        this.timestamp = timestamp;
        this.components = Collections.unmodifiableList(new ArrayList<>(components));
    }

    public static VisitableValue fromJson(JSONObject json, AgentContext context) throws JSONException {
        Targeting targeting = Targeting.fromJson(json, context);
        Trigger trigger = Trigger.fromJson(json, context);
        List<KeyBuilder> components = new ArrayList<>();
        JSONArray componentsJson = json.optJSONArray(COMPONENTS);
        if (componentsJson != null) {
            for (int i = 0; i < componentsJson.length(); i++) {
                components.add(KeyBuilder.fromJson(componentsJson.getJSONObject(i), context));
            }
        }
        return new VisitableValue(targeting, trigger, json.getString(NAME), json.getLong(TIMESTAMP), components);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        targeting.writeTo(json);
        trigger.writeTo(json);
        json.put(NAME, name);
        json.put(TIMESTAMP, timestamp);
        JSONArray componentsJson = new JSONArray();
        for (KeyBuilder component : components) {
            componentsJson.put(component.toJson());
        }
        json.put(COMPONENTS, componentsJson);
        return json;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public List<Condition> getConditions() {
        return targeting.getConditions();
    }

    @Override
    public List<Condition> getExclusions() {
        return trigger.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<KeyBuilder> getChildren() {
        return components;
    }
}
