/*
 * Collects keys and their field modes in pairs, in call order, for a JSON object mode. build
 * copies both lists, so the builder can keep adding fields without changing modes it has already
 * built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds the mode of a JSON object layout, one field at a time.
 */
public class BindingModeBuilder {
    private final List<String> keys = new ArrayList<String>();
    private final List<BindingMode<?>> fields = new ArrayList<BindingMode<?>>();

    public BindingModeBuilder with(String key, BindingMode<?> mode) {
        keys.add(key);
        fields.add(mode);
        return this;
    }

    public BindingMode<JSONObject> build() {
        return new BindingMode<JSONObject>(JSONObject.class, keys, fields);
    }
}
