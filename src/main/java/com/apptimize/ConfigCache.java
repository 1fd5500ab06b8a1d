/*
 * Per-type lookup of rule contexts with a single fallback context; lookup is synchronized on the
 * cache.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The rule contexts kept per definition type, for the tag lists of a definition to be resolved
 * against the context it was evaluated with.
 */
final class ConfigCache {
    /**
     * Keyed by the definition type number.
     */
    private final Map<Integer, RuleContext> entries = new HashMap<>();
    private final RuleContext fallback;

    /**
     * @param fallback the context for a type that has none of its own
     */
    ConfigCache(RuleContext fallback) {
        this.fallback = fallback;
    }

    /**
     * The context kept for the type, else the fallback one.
     */
    synchronized RuleContext lookup(int type) {
        RuleContext entry = entries.get(type);
        // A missing type, or one mapped to null, gives the fallback, which is null if the cache
        // was built with null.
        return entry != null ? entry : fallback;
    }
}
