/*
 * Accepts an entry when any scope can strip its key to an unqualified name, that is, returns
 * non-null for it.
 */
package com.apptimize;

import java.util.Map;

/**
 * Chooses every entry that lies in one of the {@link VariableScope} namespaces.
 */
final class DefaultVariableFilter implements VariableFilter {

    @Override
    public boolean matches(Map.Entry<String, Object> entry) {
        // Stops at the first scope that matches; an entry that no scope recognizes is rejected.
        for (VariableScope scope : VariableScope.values()) {
            if (scope.getUnqualifiedKey(entry.getKey()) != null) {
                return true;
            }
        }
        return false;
    }
}
