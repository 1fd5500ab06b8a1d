/*
 * A map of names to double values, read from and written to a flat JSON object. toJson and the
 * mutators synchronize on the instance, so several threads can set, add or prune values without
 * corrupting the map. fromJson builds a fresh map and reads every key as a double.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named numeric values kept for a variant's snapshot.
 */
public class NamedValues {
    private final Map<String, Double> values;

    private NamedValues(Map<String, Double> values) {
        this.values = values;
    }

    public static NamedValues create() {
        return new NamedValues(new HashMap<String, Double>());
    }

    public static NamedValues fromJson(JSONObject json) throws JSONException {
        Map<String, Double> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // getDouble throws JSONException for a value that is not a number and cannot be parsed
            // as one.
            values.put(name, json.getDouble(name));
        }
        return new NamedValues(values);
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            // A NaN or infinite value makes put throw JSONException, because JSON cannot hold it.
            json.put(entry.getKey(), entry.getValue().doubleValue());
        }
        return json;
    }

    public synchronized void setValue(String name, double value) {
        values.put(name, value);
    }

    /**
     * Adds to the value of the name; a name without a value starts at 0.
     */
    public synchronized void addValue(String name, double value) {
        Double current = values.get(name);
        // Calling addValue("x", 2) twice on an empty map leaves x at 4.0.
        values.put(name, (current != null ? current : 0.0) + value);
    }

    public synchronized void clear() {
        values.clear();
    }

    /**
     * Drops the values that carry nothing: zero, or not a number.
     */
    public synchronized void prune() {
        Iterator<Double> it = values.values().iterator();
        while (it.hasNext()) {
            double value = it.next();
            // Because -0.0 == 0.0 is true, negative zero is dropped too, while infinities are
            // kept.
            if (value == 0.0 || Double.isNaN(value)) {
                it.remove();
            }
        }
    }
}
