/*
 * A rule value provider that returns the same string for every rule context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixed value.
 */
public class ConstantProvider extends Provider {
    private final String constant;

    public ConstantProvider(String constant) {
        this.constant = constant;
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        // Writes the value under the key constant into the object it is given, next to whatever
        // the caller has already put there.
        json.put("constant", constant);
    }

    @Override
    public Object getValue(RuleContext data) {
        return constant;
    }

    @Override
    public String toString() {
        return "constant " + constant;
    }
}
