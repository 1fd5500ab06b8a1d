package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable map of parameter values.
 */
public class ParamMap implements Serializable {
    final private Map<String,Object> values;

    public ParamMap(JSONObject json) throws JSONException {
        Map<String,Object> temp = new HashMap<>();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key != null) {
                temp.put(key, JsonUtils.unwrapJson(json.get(key)));
            }
        }

        FeatureData.prepare(temp);

        values = Collections.unmodifiableMap(temp);
    }

    public ParamMap(Map<String, Object> map) {
        values = Collections.unmodifiableMap(new HashMap<>(map));
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Counts the keys of this map whose values equal the ones in other, or the ones from the
     * oracle where other lacks the key.
     *
     * @param other has to match
     * @param oracle used to look up values not in other
     * @return count of matching values; -1 if any value didn't match
     */
    public int countMatches(ParamMap other, ValueResolver oracle) {
        int hits = 0;
        for (String key : values.keySet()) {

            // Use other value if it has one or oracle value
            Object value = other.values.containsKey(key) ? other.values.get(key) : oracle.resolve(key);

            // Every value from this has to match
            Object thisValue = values.get(key);
            if (ValueComparator.deepEquals(thisValue, value)) {
                hits++;
            } else {
                return -1;
            }
        }
        return hits;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParamMap)) {
            return false;
        }

        ParamMap other = (ParamMap) o;
        return values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /**
     * Convert to a list of parameters.
     */
    public static List<ParamMap> fromJsonArray(JSONArray array) throws JSONException {
        List<ParamMap> parameters = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            parameters.add(new ParamMap(array.getJSONObject(i)));
        }
        return parameters;
    }

    public static JSONArray toJsonArray(List<ParamMap> list) {
        JSONArray array = new JSONArray();
        for (ParamMap parameterMap : list) {
            array.put(parameterMap.toJson());
        }
        return array;
    }
}
