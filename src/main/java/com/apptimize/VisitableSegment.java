/*
 * Holds one variant with its ids, names and components, and converts it to and from JSON. fromJson
 * needs only the variant id and fills defaults for the rest. toJson leaves out the fields that are
 * null, so a round trip keeps them absent. getKey and getLabel supply fallbacks when key or label
 * was not given, and the components are the node's children in a tree walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of an experiment: the user gets its components when enrolled in it.
 */
public class VisitableSegment extends RuledNode {
    private static final String VARIANT_ID = "variantId";
    private static final String KEY = "key";
    private static final String EXPERIMENT_NAME = "experimentName";
    private static final String LABEL = "label";
    private static final String NAME = "name";
    private static final String EXPERIMENT_ID = "experimentId";
    private static final String CYCLE = "cycle";
    private static final String PHASE = "phase";

    private final long variantId;
    private final String key;
    private final String experimentName;
    private final String label;
    private final String name;
    private final List<Component> components;
    /**
     * Boxed so that an absent experiment id stays null instead of becoming 0.
     */
    private final Long experimentId;
    private final int cycle;
    private final int phase;

    public VisitableSegment(Targeting targeting, Trigger trigger, long variantId, String key,
                            String experimentName, String label, String name,
                            List<Component> components, Long experimentId, int cycle, int phase) {
        super(targeting, trigger);
        this.variantId = variantId;
        this.key = key;
        this.experimentName = experimentName;
        this.label = label;
        this.name = name;
        this.components = Collections.unmodifiableList(new ArrayList<>(components));
        this.experimentId = experimentId;
        this.cycle = cycle;
        this.phase = phase;
    }

    public static VisitableSegment fromJson(JSONObject json, AgentContext context) throws JSONException {
        Targeting targeting = Targeting.fromJson(json, context);
        Trigger trigger = Trigger.fromJson(json, context);
        List<Component> components = readComponents(json, context);
        // has() is checked first because getLong would throw on a missing key; an id that is
        // present is read as a long and boxed.
        Long experimentId = json.has(EXPERIMENT_ID) ? json.getLong(EXPERIMENT_ID) : null;
        // variantId is required, and getLong throws JSONException without it. The four strings
        // default to null, and cycle and phase default to 1 when absent.
        return new VisitableSegment(targeting, trigger,
                json.getLong(VARIANT_ID),
                json.optString(KEY, null),
                json.optString(EXPERIMENT_NAME, null),
                json.optString(LABEL, null),
                json.optString(NAME, null),
                components,
                experimentId,
                json.optInt(CYCLE, 1),
                json.optInt(PHASE, 1));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = newJson();
        json.put(VARIANT_ID, variantId);
        // putOpt skips a null value, so unset strings and a null experimentId are left out rather
        // than written. Cycle and phase are always written.
        json.putOpt(KEY, key);
        json.putOpt(EXPERIMENT_NAME, experimentName);
        json.putOpt(LABEL, label);
        json.putOpt(NAME, name);
        writeComponents(json, components);
        json.putOpt(EXPERIMENT_ID, experimentId);
        json.put(CYCLE, cycle);
        json.put(PHASE, phase);
        return json;
    }

    public long getVariantId() {
        return variantId;
    }

    /**
     * The key that identifies this variant across metadata revisions: the given key, else the
     * variant id.
     */
    public String getKey() {
        // For example, a variant with no key and id 7 answers "7".
        return key != null ? key : String.valueOf(variantId);
    }

    public String getExperimentName() {
        return experimentName;
    }

    /**
     * The label under which the variant is reported: the given label, else its name.
     */
    public String getLabel() {
        // With no label, a variant named variant-variantA is reported under that name; if both
        // label and name are null, the result is null.
        return label != null ? label : name;
    }

    public String getName() {
        return name;
    }

    public List<Component> getComponents() {
        return components;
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
