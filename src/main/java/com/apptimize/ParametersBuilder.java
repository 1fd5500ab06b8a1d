/*
 * Merges parameter maps into one ordered map and hands out unmodifiable copies of it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers the parameters of the rules a user falls in; a later rule's value for a name wins.
 */
final class ParametersBuilder {
    /**
     * LinkedHashMap keeps each name where it was first added even when a later add replaces its
     * value: adding {a:1,b:2} then {a:3} yields a=3, b=2 in that order.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    private ParametersBuilder() {
    }

    static ParametersBuilder create() {
        return new ParametersBuilder();
    }

    ParametersBuilder add(Map<String, Object> values) {
        // A null map is skipped, so callers can pass a rule's missing parameters directly.
        if (values != null) {
            parameters.putAll(values);
        }
        return this;
    }

    Map<String, Object> build() {
        // Copying fixes each built map; adds after build do not show in it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }
}
