/*
 * Immutable result of merging the experiment configuration. The constructor wraps each collection
 * in an unmodifiable view, not a copy, so the snapshot stays fixed only if the caller no longer
 * changes the maps, sets and list it passed in. The getters hand out those read-only views. toJson
 * renders everything for a debug trace, writing each variant map per key through each component's
 * own toJson.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the experiment configuration gives once it is merged: the metadata in force, the values
 * of the variants (unsafe: bound to an experiment; safe: for everyone), the counters, the ids
 * of the overrides in force, the summary keys used and the visual changes.
 */
final class ConfigSnapshot {
    static final String TAG = ConfigSnapshot.class.getSimpleName();

    /**
     * May be null; toJson then leaves out the state key.
     */
    private final ConfigState state;
    private final Map<String, VariantComponent> unsafeExperiments;
    private final Map<String, VariantComponent> safeExperiments;
    private final Map<String, Long> counters;
    private final Set<Long> overrideIds;
    private final Set<String> usedSegments;
    private final List<Action> actions;

    ConfigSnapshot(ConfigState state,
                   Map<String, VariantComponent> unsafeExperiments,
                   Map<String, VariantComponent> safeExperiments,
                   Map<String, Long> counters,
                   Set<Long> overrideIds,
                   Set<String> usedSegments,
                   List<Action> actions) {
        this.state = state;
        // A null argument for any collection throws NullPointerException here, since the
        // unmodifiable wrappers reject null.
        this.unsafeExperiments = Collections.unmodifiableMap(unsafeExperiments);
        this.safeExperiments = Collections.unmodifiableMap(safeExperiments);
        this.counters = Collections.unmodifiableMap(counters);
        this.overrideIds = Collections.unmodifiableSet(overrideIds);
        this.usedSegments = Collections.unmodifiableSet(usedSegments);
        this.actions = Collections.unmodifiableList(actions);
    }

    Map<String, VariantComponent> getUnsafeExperiments() {
        return unsafeExperiments;
    }

    Map<String, VariantComponent> getSafeExperiments() {
        return safeExperiments;
    }

    Set<Long> getOverrideIds() {
        return overrideIds;
    }

    Set<String> getUsedSegments() {
        return usedSegments;
    }

    List<Action> getActions() {
        return actions;
    }

    /**
     * The snapshot as JSON, for the debug trace. A part that cannot be written is left out
     * (and logged, locally only).
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (state != null) {
                // Written first, so it appears even when a later part fails.
                json.put("state", state.toJson());
            }
            json.put("unsafeExperiments", experimentsToJson(unsafeExperiments));
            json.put("safeExperiments", experimentsToJson(safeExperiments));
            // new JSONObject(map) copies the counters as keys to numbers.
            json.put("counters", new JSONObject(counters));
            json.put("overrideIds", new JSONArray(overrideIds));
            json.put("usedSegments", new JSONArray(usedSegments));
            json.put("actions", Action.toJsonArray(actions));
        } catch (JSONException e) {
            // A failure stops at the first part that throws: the parts already put stay and the
            // later ones are missing. For example, if safeExperiments fails, counters,
            // overrideIds, usedSegments and actions are absent.
            ApptimizeLog.warningLocal(TAG, "snapshot not fully written", e);
        }
        return json;
    }

    private static JSONObject experimentsToJson(Map<String, VariantComponent> experiments) throws JSONException {
        JSONObject json = new JSONObject();
        // Each variant is written under its own key; a component whose toJson throws ends the
        // whole map through the caller's catch.
        for (Map.Entry<String, VariantComponent> entry : experiments.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }
}
