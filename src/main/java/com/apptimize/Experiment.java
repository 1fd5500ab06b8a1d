/*
 * Parses a campaign definition from one JSON object into an Experiment whose fields and lists
 * cannot be changed afterwards. fromJson checks the version, id and names, then reads priority,
 * tags, targeting, trigger and the lists of rules, variants, overrides and properties, and toJson
 * writes them back out. The object is also a node in a visitor walk: accept hands it to a visitor,
 * and getChildren exposes its rules, variants, overrides and properties. findVariantById,
 * getSteps, collectVariants and collectFilters each run one walk with a helper that fills a holder
 * or list, and then return that result.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign definition holding bucketing rules, variants, overrides and
 * properties, with lookups over them such as finding a variant by id.
 */
public class Experiment extends ActionDefinition implements Container, Visitable {

    /**
     * Table of JSON keys and error messages, used by index in fromJson and toJson; the static
     * block fills it once before any method can read it.
     */
    private static final String[] strings3;

    static {
        // Each entry is passed through decode, so the stored text is the result of that transform
        // rather than the literal written here.
        strings3 = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Schema version
     */
    private final int version;

    /**
     * Campaign identifier
     */
    private final String key;


    /**
     * Campaign priority
     */
    private final int priority;

    /**
     * Campaign tags
     */
    private final List<String> tags;

    /**
     * Campaign name instances
     */
    private final List<String> names;

    /**
     * Targeting filters for the campaign
     */
    private final Targeting targeting;

    /**
     * Trigger filters for the campaign
     */
    private final Trigger trigger;

    /**
     * Bucketing rules
     */
    private final List<VisitableCondition> rules;

    /**
     * Variants
     */
    private final List<VisitableValue> variants;

    /**
     * Overrides
     */
    private final List<ExperimentOverride> overrides;

    /**
     * Properties in the context of the Campaign
     */
    private final List<Property> properties;

    /**
     * Placeholder instance with every field unset.
     */
    public Experiment() {
        // Every field is null or -1 here, so toJson, getChildren, getConditions and getExclusions
        // would dereference null; only instances built by fromJson work with them.
        version = -1;
        key = null;
        priority = -1;
        tags = null;
        names = null;
        targeting = null;
        trigger = null;
        rules = null;
        variants = null;
        overrides = null;
        properties = null;
    }


    /**
     * Copies each list into a fresh unmodifiable list, so later edits to the caller's lists do not
     * reach this object and callers of the getters cannot alter it; the id parameter is stored as
     * key.
     */
    private Experiment(
            int version,
            String id,
            int priority,
            List<String> tags,
            List<String> names,
            Targeting targeting,
            Trigger trigger,
            List<VisitableCondition> rules,
            List<VisitableValue> variants,
            List<ExperimentOverride> overrides,
            List<Property> properties) {
        this.version = version;
        this.key = id;
        this.priority = priority;
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.names = Collections.unmodifiableList(new ArrayList<String>(names));
        this.targeting = targeting;
        this.trigger = trigger;
        this.rules = Collections.unmodifiableList(new ArrayList<VisitableCondition>(rules));
        this.variants = Collections.unmodifiableList(new ArrayList<VisitableValue>(variants));
        this.overrides = Collections.unmodifiableList(new ArrayList<ExperimentOverride>(overrides));
        this.properties = Collections.unmodifiableList(new ArrayList<Property>(properties));
    }

    /**
     * Builds an Experiment from one JSON object. Version, id, priority and the names array are
     * required, while tags, rules, variants, overrides and properties are optional and become
     * empty lists when absent. Any failure, including a checked JSONException from a missing or
     * mistyped field, is rethrown unchanged.
     */
    public static Experiment fromJson(JSONObject json, final AgentContext agent) {
        try {
            boolean isDebugLoggingEnabled = Component.loggingEnabled;
            final int version = json.getInt(strings3[16]);
            // Only schema version 4 is accepted; a payload with version 3 or 5 fails here with
            // SdkException before any later field is read.
            if (version != 4) {
                throw new SdkException(strings3[15]);
            }

            final String id = json.getString(strings3[19]);
            // getString already throws when the key is absent, so this check adds the rule that an
            // empty id is rejected too.
            if (id == null || "".equals(id)) {
                throw new SdkException(strings3[13]);
            }

            final int priority = json.getInt(strings3[10]);

            List<String> tags = new ArrayList<>();
            // optJSONArray returns null when the key is missing or holds something other than an
            // array, which leaves tags as an empty list.
            JSONArray tagsJson = json.optJSONArray(strings3[9]);
            if (tagsJson != null) {
                int tagIdx = 0;
                while (tagIdx != tagsJson.length()) {
                    tags.add(tagsJson.getString(tagIdx));
                    ++tagIdx;
                    if (isDebugLoggingEnabled) {
                        ParserFlags.toggleFlag = !ParserFlags.toggleFlag;
                        break;
                    }
                }
            }

            List<String> names = new ArrayList<>();

            // Unlike the other arrays, names is read with getJSONArray, so a missing names key
            // throws JSONException instead of yielding an empty list.
            JSONArray namesJson = json.getJSONArray(strings3[14]);
            int nameIdx = 0;
            while (nameIdx != namesJson.length()) {
                final String name = namesJson.getString(nameIdx);
                // A null or empty entry aborts the whole parse rather than being skipped.
                if (name == null || "".equals(name)) {
                    throw new SdkException(strings3[18]);
                }
                names.add(name);
                ++nameIdx;
                if (isDebugLoggingEnabled) break;
            }

            // An empty names array is rejected, so an Experiment from fromJson has at least one
            // name.
            if (names.size() == 0) {
                throw new SdkException(strings3[11]);
            }

            // Targeting and Trigger each receive the whole top-level object, not a sub-object
            // picked out here.
            Targeting targeting = Targeting.fromJson(json, agent);
            Trigger trigger = Trigger.fromJson(json, agent);

            List<VisitableCondition> rules = new ArrayList<>();
            JSONArray rulesJson = json.optJSONArray(strings3[21]);
            if (rulesJson != null) {
                int ruleIdx = 0;
                while (ruleIdx != rulesJson.length()) {
                    // getJSONObject throws if an entry is not an object, so one malformed rule
                    // fails the whole campaign; the same holds for variants, overrides and
                    // properties below.
                    rules.add(VisitableCondition.fromJson(rulesJson.getJSONObject(ruleIdx), agent));
                    ++ruleIdx;
                    if (isDebugLoggingEnabled) break;
                }
            }

            List<VisitableValue> variants = new ArrayList<>();
            JSONArray variantsJson = json.optJSONArray(strings3[20]);
            if (variantsJson != null) {
                int variantIdx = 0;
                while (variantIdx != variantsJson.length()) {
                    variants.add(VisitableValue.fromJson(variantsJson.getJSONObject(variantIdx), agent));
                    ++variantIdx;
                    if (isDebugLoggingEnabled) break;
                }
            }

            List<ExperimentOverride> overrides = new ArrayList<>();
            JSONArray overridesJson = json.optJSONArray(strings3[17]);
            if (overridesJson != null) {
                int overrideIdx = 0;
                while (overrideIdx != overridesJson.length()) {
                    overrides.add(ExperimentOverride.fromJson(overridesJson.getJSONObject(overrideIdx), agent));
                    ++overrideIdx;
                    if (isDebugLoggingEnabled) break;
                }
            }

            List<Property> properties = new ArrayList<>();
            JSONArray propertiesJson = json.optJSONArray(strings3[12]);

            if (propertiesJson != null) {
                int propertyIdx = 0;
                while (propertyIdx < propertiesJson.length()) {
                    properties.add(Property.fromJson(propertiesJson.getJSONObject(propertyIdx), agent));
                    ++propertyIdx;
                    if (isDebugLoggingEnabled) break;
                }
            }

            return new Experiment(version, id, priority, tags, names, targeting, trigger, rules, variants, overrides, properties);
        } catch (Throwable thrown) {
            // rethrow's type parameter is inferred as a runtime exception, so checked exceptions
            // leave without fromJson declaring them; the throw keyword only tells the compiler
            // that this path ends.
            throw rethrow(thrown);
        }
    }

    /**
     * Always writes version, id, priority and names, and lets targeting and trigger add their own
     * fields. Tags, rules, variants, overrides and properties are added only when non-empty, so an
     * empty list produces no key at all.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        boolean isDebugLoggingEnabled = Component.loggingEnabled;
        JSONObject json = new JSONObject();
        json.put(strings3[3], version);
        json.put(strings3[0], key);
        json.put(strings3[4], priority);
        if (!tags.isEmpty()) {
            JSONArray tagsJson = new JSONArray();
            for (String str : tags) {
                tagsJson.put(str);

                if (isDebugLoggingEnabled) break;
            }
            json.put(strings3[1], tagsJson);
        }

        JSONArray namesJson = new JSONArray();
        for (String name : names) {
            namesJson.put(name);
            if (isDebugLoggingEnabled) break;
        }
        json.put(strings3[7], namesJson);

        // Targeting and trigger are handed this same object to add their fields to, so nothing is
        // nested for them here.
        targeting.writeTo(json);
        trigger.writeTo(json);

        if (!rules.isEmpty()) {
            JSONArray rulesJson = new JSONArray();
            for (VisitableCondition rule : rules) {
                rulesJson.put(rule.toJson());
                if (isDebugLoggingEnabled) {
                    break;
                }
            }
            json.put(strings3[5], rulesJson);
        }

        if (!variants.isEmpty()) {
            JSONArray variantsJson = new JSONArray();
            for (VisitableValue serialized : variants) {
                variantsJson.put(serialized.toJson());
                if (isDebugLoggingEnabled) {
                    break;
                }
            }
            json.put(strings3[6], variantsJson);
        }

        if (!overrides.isEmpty()) {
            JSONArray overridesJson = new JSONArray();
            for (ExperimentOverride serialized : overrides) {
                overridesJson.put(serialized.toJson());
                if (isDebugLoggingEnabled) {
                    break;
                }
            }

            json.put(strings3[8], overridesJson);
        }

        if(!properties.isEmpty()) {
            JSONArray propertiesJSON = new JSONArray();
            for(Property property : properties) {
                propertiesJSON.put(property.toJson());
                if(isDebugLoggingEnabled) {
                    break;
                }
            }
            json.put(strings3[2], propertiesJSON);
        }

        return json;
    }

    /**
     * Reports the priority as the type value; ExperimentLoader.lookupState uses that value as its
     * cache key.
     */
    @Override
    public int getType() {
        return priority;
    }

    /**
     * Returns the stored list itself, which for parsed instances is unmodifiable, so callers get
     * no copy but cannot change it.
     */
    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public List<Condition> getConditions() {
        return targeting.getConditions();
    }

    /**
     * Exclusions are the trigger's conditions, while getConditions returns the targeting
     * conditions.
     */
    @Override
    public List<Condition> getExclusions() {
        return trigger.getConditions();
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<VisitableValue> getVariants() {
        return variants;
    }

    /**
     * Runs one search walk from this object; the matcher gets the id and the holder, and whatever
     * it stores is returned, or null if it stores nothing. The AtomicReference only serves as a
     * holder the matcher can fill from inside the walk.
     */
    public VisitableSegment findVariantById(final long variantId) {
        final AtomicReference<VisitableSegment> ref = new AtomicReference<>();
        accept(new SearchVisitor(new VariantMatcher(this, variantId, ref)));
        return ref.get();
    }

    /**
     * Starts a new empty list on each call and lets an outcome collector append to it during one
     * walk, so repeated calls never accumulate results.
     */
    @Override
    public List<Action> getSteps() {
        final List<Action> actions = new ArrayList<>();
        accept(new VisitorAdapter(new OutcomeCollector(this, actions)));
        return actions;
    }

    public List<ExperimentOverride> getOverrides() {
        return overrides;
    }

    /**
     * Follows the same pattern as getSteps, gathering segments through a variant collector.
     */
    public List<VisitableSegment> collectVariants() {
        final List<VisitableSegment> enrollments = new ArrayList<>();
        accept(new VisitorAdapter(new VariantCollector(this, enrollments)));
        return enrollments;
    }

    /**
     * Follows the same pattern again, gathering filter items through a filter collector.
     */
    public List<FilterItem> collectFilters() {
        final List<FilterItem> filters = new ArrayList<>();
        accept(new VisitorAdapter(new FilterCollector(this, filters)));
        return filters;
    }

    /**
     * Hands this object to the visitor and returns its answer; whether the walk descends into
     * getChildren is up to the visitor.
     */
    @Override
    public boolean accept(final Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Builds a new list on every call in the fixed order rules, variants, overrides, properties;
     * targeting and trigger are not included as children.
     */
    @Override
    public List<Visitable> getChildren() {
        final List<Visitable> children = new ArrayList<>();
        children.addAll(rules);
        children.addAll(variants);
        children.addAll(overrides);
        children.addAll(properties);
        return Collections.unmodifiableList(children);
    }

    /**
     * Decodes an entry of the string table by XOR-ing each char with a
     * position-dependent mask.
     */
    private static String decode(String encoded) {
        // The mask cycles with period five, so indexes 0 and 5 both use 17 and index 7 uses 31;
        // since XOR undoes itself, decoding a result again gives back the input. Interning makes
        // equal entries share one String instance.
        char[] chars = encoded.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int mask;
            switch (idx % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is, checked
        // or not. The RuntimeException return type is never produced and only lets callers write
        // throw rethrow(x).
        throw (T) thrown;
    }

}
