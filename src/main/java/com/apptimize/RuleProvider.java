/*
 * Serializes as a rule key holding the name. When evaluated, it looks that name up in the
 * context's results, and an unknown name yields null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The computed result of a named rule (an experiment property) for the data.
 */
public class RuleProvider extends Provider {
    private final String rule;

    public RuleProvider(String rule) {
        this.rule = rule;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        json.put("rule", rule);
    }

    @Override
    public Object getValue(RuleContext data) {
        return data.getResults().get(rule);
    }

    @Override
    public String toString() {
        return "rule " + rule;
    }
}
