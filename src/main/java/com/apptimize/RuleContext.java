/*
 * An immutable snapshot. The public constructor copies every map into an unmodifiable one, and
 * each with method returns a new context that shares the unchanged maps and replaces only one
 * part. Rules read it through getLookup for the user's values, getResults for property results and
 * getState for the metadata variables. Building tag list addresses uses getTags,
 * getPlaceholderValues and getRevision.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What the rules of the metadata are evaluated against for this user: the user's enrollment,
 * participation and variant data, the custom attributes, the metadata's variables (the tag
 * list address templates by name), the results of the experiment's properties, the downloaded
 * tag lists, and the revision number of the metadata.
 */
public final class RuleContext {
    private final Map<String, Object> enrollmentData;
    private final Map<String, Object> participationData;
    private final Map<String, Object> variantData;
    private final Map<String, Object> customProperties;
    private final Map<String, Object> metadata;
    private final Map<String, Object> resultData;
    private final CacheEntrySource source;
    /**
     * The metadata revision; withVersion replaces it and getRevision returns it.
     */
    private final int sequence;
    /**
     * Empty when built by the public constructor; only withTags fills it.
     */
    private final Map<String, Set<String>> tags;

    public RuleContext(Map<String, ?> enrollmentData, Map<String, ?> participationData, Map<String, ?> variantData,
                       Map<String, ?> customProperties, Map<String, ?> metadata, Map<String, ?> resultData,
                       CacheEntrySource source, int sequence) {
        // Null maps become empty ones, so no map getter returns null.
        this(copy(enrollmentData), copy(participationData), copy(variantData), copy(customProperties),
                copy(metadata), copy(resultData), source, sequence, Collections.<String, Set<String>>emptyMap());
    }

    private RuleContext(Map<String, Object> enrollmentData, Map<String, Object> participationData,
                        Map<String, Object> variantData, Map<String, Object> customProperties,
                        Map<String, Object> metadata, Map<String, Object> resultData,
                        CacheEntrySource source, int sequence, Map<String, Set<String>> tags) {
        this.enrollmentData = enrollmentData;
        this.participationData = participationData;
        this.variantData = variantData;
        this.customProperties = customProperties;
        this.metadata = metadata;
        this.resultData = resultData;
        this.source = source;
        this.sequence = sequence;
        this.tags = tags;
    }

    private static Map<String, Object> copy(Map<String, ?> map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        // Copying into a new HashMap means later changes to the caller's map do not reach the
        // context; null keys and values are kept as they are.
        return Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    /**
     * This context with the results of the experiment's properties.
     */
    public RuleContext withResults(Map<String, ?> results) {
        // Replaces only the results; the revision and the tags carry over.
        return new RuleContext(enrollmentData, participationData, variantData, customProperties, metadata,
                copy(results), source, sequence, tags);
    }

    /**
     * This context with the downloaded tag lists, by list address.
     */
    public RuleContext withTags(Map<String, Set<String>> tags) {
        // The outer map is copied, but each Set inside is shared with the caller, so later changes
        // to those sets are visible through getTags.
        Map<String, Set<String>> copied = tags == null ? Collections.<String, Set<String>>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(tags));
        return new RuleContext(enrollmentData, participationData, variantData, customProperties, metadata,
                resultData, source, sequence, copied);
    }

    /**
     * This context for the given revision of the metadata.
     */
    public RuleContext withVersion(int version) {
        // The version becomes the sequence that getRevision returns; for example,
        // withVersion(7).getRevision() is 7.
        return new RuleContext(enrollmentData, participationData, variantData, customProperties, metadata,
                resultData, source, version, tags);
    }

    /**
     * The results of the experiment's properties, by property name.
     */
    public Map<String, Object> getResults() {
        // Empty when no results were given.
        return resultData;
    }

    public Map<String, Set<String>> getTags() {
        return tags;
    }

    /**
     * The values that address placeholders are filled from: the enrollment data, overridden by
     * the custom attributes of the same name.
     */
    public Map<String, Object> getPlaceholderValues() {
        // A new map is built on each call. For example, enrollment city=Paris with custom
        // city=Rome gives Rome.
        Map<String, Object> values = new HashMap<>(enrollmentData);
        values.putAll(customProperties);
        return Collections.unmodifiableMap(values);
    }

    /**
     * The revision number of the metadata, appended to tag list addresses.
     */
    public int getRevision() {
        return sequence;
    }

    /**
     * The metadata's side of the context.
     */
    public State getState() {
        // Each call returns a new wrapper around the same unmodifiable metadata map.
        return new State(metadata);
    }

    /**
     * The user's data by name: the enrollment, participation and variant data and the custom
     * attributes, an attribute winning over data of the same name.
     */
    public Lookup getLookup() {
        // Later putAll calls win, so custom attributes override variant data, variant data
        // overrides participation data, and participation data overrides enrollment data. The
        // merge happens once, when getLookup is called.
        final Map<String, Object> values = new HashMap<>(enrollmentData);
        values.putAll(participationData);
        values.putAll(variantData);
        values.putAll(customProperties);
        return new Lookup() {
            @Override
            public boolean hasKey(String key) {
                // hasKey distinguishes a key mapped to null from an absent key, which getValue
                // alone cannot do.
                return values.containsKey(key);
            }

            @Override
            public Object getValue(String key) {
                return values.get(key);
            }
        };
    }

    /**
     * The metadata's variables: the tag list address templates by name.
     */
    public static final class State {
        private final Map<String, Object> variables;

        State(Map<String, Object> variables) {
            this.variables = variables;
        }

        public Map<String, Object> getVariables() {
            return variables;
        }
    }
}
