/*
 * Holds a named, timestamped set of components and converts it to and from JSON. fromJson requires
 * name and timestamp and throws JSONException if either is missing, while toJson always writes
 * both along with the components. The components are copied read-only at construction and serve as
 * the node's children in a tree walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named set of components that applies without bucketing, stamped with the time it was
 * last changed.
 */
public class VisitableValue extends RuledNode {
    private static final String NAME = "name";
    private static final String TIMESTAMP = "timestamp";

    private final String name;
    private final long timestamp;
    private final List<Component> components;

    VisitableValue(Targeting targeting, Trigger trigger, String name, long timestamp, List<Component> components) {
        super(targeting, trigger);
        this.name = name;
        this.timestamp = timestamp;
        // The list is copied and then wrapped, so changes to the caller's list after construction
        // do not show here, and getChildren can return the field itself.
        this.components = Collections.unmodifiableList(new ArrayList<>(components));
    }

    public static VisitableValue fromJson(JSONObject json, AgentContext context) throws JSONException {
        Targeting targeting = Targeting.fromJson(json, context);
        Trigger trigger = Trigger.fromJson(json, context);
        List<Component> components = readComponents(json, context);
        return new VisitableValue(targeting, trigger, json.getString(NAME), json.getLong(TIMESTAMP), components);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = newJson();
        json.put(NAME, name);
        json.put(TIMESTAMP, timestamp);
        writeComponents(json, components);
        return json;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Component> getChildren() {
        return components;
    }
}
