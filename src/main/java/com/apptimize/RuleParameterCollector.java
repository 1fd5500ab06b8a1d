/*
 * Each collect replaces the volatile snapshot with an unmodifiable copy that keeps the given
 * order. A null map throws.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives the rule parameters that apply to the user each time metadata is evaluated and
 * keeps the latest ones.
 */
class RuleParameterCollector {
    private volatile Map<String, Object> latest = Collections.emptyMap();

    void collect(Map<String, Object> parameters) {
        latest = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }
}
