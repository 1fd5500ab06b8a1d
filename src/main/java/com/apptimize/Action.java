/*
 * Describes one change to the app's views as data, and moves it to and from JSON. fromJson reads a
 * required path array through ParamMap and an optional bindings array through Binding, and toJson
 * writes both back. The array helpers map whole lists either way. An action's two lists cannot
 * change after construction, so getBindings can flatten the bindings of several actions in list
 * order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change of the app's views: the path of the view it applies to (one parameter map per
 * level of the view hierarchy) and the bindings it sets there.
 */
public class Action {
    /**
     * Both keys are shared by fromJson and toJson, so reading and then writing keeps the same
     * names.
     */
    private static final String PATH = "path";
    private static final String BINDINGS = "bindings";

    final List<ParamMap> path;
    final List<Binding> bindings;

    Action(List<ParamMap> path, List<Binding> bindings) {
        // Each list is copied before it is wrapped, so later changes to the caller's lists never
        // reach this action.
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.bindings = Collections.unmodifiableList(new ArrayList<>(bindings));
    }

    public static Action fromJson(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when "path" is absent or is not an array, so every
        // action must have a path.
        List<ParamMap> path = ParamMap.fromJsonArray(json.getJSONArray(PATH));
        List<Binding> bindings = new ArrayList<>();
        // optJSONArray gives null when "bindings" is absent or is not an array, and the action
        // then has no bindings. toJson always writes an array, so a read and write turns a missing
        // key into an empty array.
        JSONArray bindingsJson = json.optJSONArray(BINDINGS);
        if (bindingsJson != null) {
            for (int i = 0; i < bindingsJson.length(); i++) {
                bindings.add(Binding.fromJson(bindingsJson.getJSONObject(i)));
            }
        }
        return new Action(path, bindings);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PATH, ParamMap.toJsonArray(path));
        JSONArray bindingsJson = new JSONArray();
        for (Binding binding : bindings) {
            bindingsJson.put(binding.toJson());
        }
        json.put(BINDINGS, bindingsJson);
        return json;
    }

    /**
     * One malformed element ends the whole call with JSONException, so no partial list is
     * returned.
     */
    public static List<Action> fromJsonArray(JSONArray array) throws JSONException {
        List<Action> actions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            actions.add(fromJson(array.getJSONObject(i)));
        }
        return actions;
    }

    public static JSONArray toJsonArray(List<Action> actions) throws JSONException {
        JSONArray array = new JSONArray();
        for (Action action : actions) {
            array.put(action.toJson());
        }
        return array;
    }

    /**
     * All bindings of the actions, in order.
     */
    public static List<Binding> getBindings(List<Action> actions) {
        // For example, actions holding bindings [a, b] and [c] give [a, b, c]. An empty action
        // list gives an empty list.
        List<Binding> bindings = new ArrayList<>();
        for (Action action : actions) {
            bindings.addAll(action.bindings);
        }
        return bindings;
    }
}
