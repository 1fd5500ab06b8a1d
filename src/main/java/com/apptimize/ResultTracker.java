/*
 * On each update, recomputes a map from property name to whether every condition of that property
 * evaluates to true against the context. It publishes the map as an unmodifiable snapshot, which
 * getResults returns.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates the properties of an experiment for the user: a property holds when all its rules
 * match. The results, by property name, are what rules refer to afterwards.
 */
class ResultTracker {
    /**
     * Empty until the first update. Each update replaces it as a whole instead of changing it.
     */
    private Map<String, Boolean> results = Collections.emptyMap();

    synchronized void update(List<Property> properties, RuleContext context) {
        Map<String, Boolean> updated = new HashMap<>();
        if (properties != null) {
            for (Property property : properties) {
                boolean holds = true;
                for (Condition condition : property.getConditions()) {
                    Boolean matches = condition.evaluate(context);
                    // A null evaluation counts as failing. Because of the break, a property whose
                    // conditions are true then null becomes false, and a property with no
                    // conditions holds.
                    if (matches == null || !matches) {
                        holds = false;
                        break;
                    }
                }
                // When two properties share a name, the later one's result wins.
                updated.put(property.getName(), holds);
            }
        }
        results = Collections.unmodifiableMap(updated);
    }

    synchronized Map<String, Boolean> getResults() {
        return results;
    }
}
