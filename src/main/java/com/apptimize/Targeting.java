/*
 * Parses and holds a node's conditions under the "targeting" key, with one shared empty DEFAULT
 * instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting rules of a node: the conditions a user has to meet.
 */
public class Targeting extends RuleList {
    private static final String KEY = "targeting";

    /**
     * No targeting rules.
     */
    public static final Targeting DEFAULT = new Targeting(Collections.<Condition>emptyList());

    Targeting(List<Condition> conditions) {
        super(KEY, conditions);
    }

    /**
     * Reads the rule list of the node's JSON; a node without one has no rules.
     */
    public static Targeting fromJson(JSONObject json, AgentContext context) throws JSONException {
        List<Condition> conditions = read(json, KEY, context);
        // A null from read, which is what a node without this key gives, maps to the shared
        // DEFAULT. Nodes without rules therefore reuse one instance instead of each allocating an
        // empty one.
        return conditions == null ? DEFAULT : new Targeting(conditions);
    }
}
