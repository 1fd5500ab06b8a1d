/*
 * Builds a bucketing allocation from its JSON form and writes it back. fromJson reads targeting
 * and trigger, then the ranges, parameters, variants and nested conditions, each of which may be
 * absent, into read-only copies held by the node. toJson always writes the ranges but writes the
 * other three only when they are non-empty, so a missing list and an empty one read back the same.
 * As a Visitable, the node hands visitors its variants first, then its nested conditions.
 */
package com.apptimize;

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
 * One allocation of a bucketing rule: the bucket ranges it takes, the parameters reported for
 * it, and the variants and nested bucketing rules that users in those ranges reach.
 */
public class VisitableRule extends RuledNode {
    private static final String RANGES = "ranges";
    private static final String START = "start";
    private static final String END = "end";
    private static final String PARAMETERS = "parameters";
    private static final String VARIANTS = "variants";
    private static final String RULES = "rules";

    /**
     * The bucket ranges of a rule.
     */
    public static class RangeSet {
        private final List<BucketRange> ranges;

        RangeSet(List<BucketRange> ranges) {
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not reach the set.
            this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
        }

        public List<BucketRange> getRanges() {
            return ranges;
        }
    }

    private final RangeSet rangeSet;
    private final Map<String, Object> parameters;
    private final List<VisitableSegment> variants;
    private final List<VisitableCondition> rules;

    VisitableRule(Targeting targeting, Trigger trigger, RangeSet rangeSet, Map<String, Object> parameters,
                  List<VisitableSegment> variants, List<VisitableCondition> rules) {
        super(targeting, trigger);
        this.rangeSet = rangeSet;
        // Each collection is copied and then wrapped read-only, so the node stays fixed after
        // construction and the getters can hand out the fields directly.
        this.parameters = Collections.unmodifiableMap(new HashMap<>(parameters));
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
    }

    public static VisitableRule fromJson(JSONObject json, AgentContext context) throws JSONException {
        Targeting targeting = Targeting.fromJson(json, context);
        Trigger trigger = Trigger.fromJson(json, context);

        List<BucketRange> ranges = new ArrayList<>();
        JSONArray rangesJson = json.optJSONArray(RANGES);
        if (rangesJson != null) {
            for (int i = 0; i < rangesJson.length(); i++) {
                JSONObject range = rangesJson.getJSONObject(i);
                // Each range object must have integer start and end values, because getInt throws
                // JSONException if either is missing and that fails the whole parse. For example,
                // [{"start":0,"end":49}] gives one BucketRange(0, 49).
                ranges.add(new BucketRange(range.getInt(START), range.getInt(END)));
            }
        }

        Map<String, Object> parameters = new HashMap<>();
        JSONObject parametersJson = json.optJSONObject(PARAMETERS);
        if (parametersJson != null) {
            Iterator<String> keys = parametersJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is passed through JsonUtils.unwrapJson before it is stored under its
                // key. The HashMap does not keep the JSON key order.
                parameters.put(key, JsonUtils.unwrapJson(parametersJson.get(key)));
            }
        }

        List<VisitableSegment> variants = new ArrayList<>();
        JSONArray variantsJson = json.optJSONArray(VARIANTS);
        if (variantsJson != null) {
            for (int i = 0; i < variantsJson.length(); i++) {
                // Variants and nested conditions are parsed with the same context, so the whole
                // subtree shares one AgentContext.
                variants.add(VisitableSegment.fromJson(variantsJson.getJSONObject(i), context));
            }
        }

        List<VisitableCondition> rules = new ArrayList<>();
        JSONArray rulesJson = json.optJSONArray(RULES);
        if (rulesJson != null) {
            for (int i = 0; i < rulesJson.length(); i++) {
                rules.add(VisitableCondition.fromJson(rulesJson.getJSONObject(i), context));
            }
        }

        return new VisitableRule(targeting, trigger, new RangeSet(ranges), parameters, variants, rules);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = newJson();
        JSONArray rangesJson = new JSONArray();
        for (BucketRange range : rangeSet.getRanges()) {
            rangesJson.put(new JSONObject().put(START, range.getStart()).put(END, range.getEnd()));
        }
        // Ranges are written even when the list is empty, unlike the three optional fields below.
        json.put(RANGES, rangesJson);
        if (!parameters.isEmpty()) {
            json.put(PARAMETERS, new JSONObject(parameters));
        }
        if (!variants.isEmpty()) {
            JSONArray variantsJson = new JSONArray();
            for (VisitableSegment variant : variants) {
                variantsJson.put(variant.toJson());
            }
            json.put(VARIANTS, variantsJson);
        }
        if (!rules.isEmpty()) {
            JSONArray rulesJson = new JSONArray();
            for (VisitableCondition rule : rules) {
                rulesJson.put(rule.toJson());
            }
            json.put(RULES, rulesJson);
        }
        return json;
    }

    public RangeSet getRangeSet() {
        return rangeSet;
    }

    /**
     * The parameters reported when a user falls in this rule.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Visitable> getChildren() {
        // Variants come before nested conditions, so a depth-first walk such as VisitorAdapter's
        // visits every variant of this rule before it descends into the sub-rules. The returned
        // list is a new read-only list each time.
        List<Visitable> children = new ArrayList<>();
        children.addAll(variants);
        children.addAll(rules);
        return Collections.unmodifiableList(children);
    }
}
