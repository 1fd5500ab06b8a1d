/*
 * Base for nodes that carry a Targeting and a Trigger. newJson starts a node's JSON with both rule
 * lists, and the static helpers read and write the node's components array. getConditions returns
 * the targeting conditions, and getExclusions returns the trigger conditions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the experiment tree with its targeting and trigger rule lists, which it keeps in its
 * JSON next to its own fields.
 */
abstract class RuledNode implements Container, Visitable {
    private static final String COMPONENTS = "components";

    private final Targeting targeting;
    private final Trigger trigger;

    RuledNode(Targeting targeting, Trigger trigger) {
        this.targeting = targeting;
        this.trigger = trigger;
    }

    /**
     * Reads the components of the node's JSON; a node without any has none.
     */
    static List<Component> readComponents(JSONObject json, AgentContext context) throws JSONException {
        List<Component> components = new ArrayList<>();
        // A missing components key yields an empty list, never null. An entry that is not an
        // object throws JSONException.
        JSONArray componentsJson = json.optJSONArray(COMPONENTS);
        if (componentsJson != null) {
            for (int i = 0; i < componentsJson.length(); i++) {
                components.add(Component.fromJson(componentsJson.getJSONObject(i), context));
            }
        }
        return components;
    }

    /**
     * Writes the components into the node's JSON.
     */
    static void writeComponents(JSONObject json, List<Component> components) throws JSONException {
        // Always writes the key, so an empty list becomes an empty array; rule lists, by contrast,
        // are left out when empty.
        JSONArray componentsJson = new JSONArray();
        for (Component component : components) {
            componentsJson.put(component.toJson());
        }
        json.put(COMPONENTS, componentsJson);
    }

    /**
     * A new JSON object holding the node's rule lists.
     */
    JSONObject newJson() throws JSONException {
        JSONObject json = new JSONObject();
        // If both lists used the same key, the trigger's write would replace the targeting's.
        targeting.writeTo(json);
        trigger.writeTo(json);
        return json;
    }

    @Override
    public List<Condition> getConditions() {
        return targeting.getConditions();
    }

    @Override
    public List<Condition> getExclusions() {
        return trigger.getConditions();
    }
}
