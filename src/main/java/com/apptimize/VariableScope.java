/*
 * Keys are qualified by putting the scope's two-character prefix in front of them.
 */
package com.apptimize;

/**
 * The namespaces of the user's attributes: the ones the app sets for this run of the app (DEFAULT),
 * the ones kept since the install (INSTALLED), and the latest values seen (LATEST).
 * Each namespace stores its keys under its own prefix.
 */
public enum VariableScope {
    /**
     * The prefixes differ, so a qualified key belongs to at most one scope.
     */
    DEFAULT("d."),
    INSTALLED("i."),
    LATEST("l.");

    private final String prefix;

    VariableScope(String prefix) {
        this.prefix = prefix;
    }

    String getPrefix() {
        return prefix;
    }

    /** The key without this namespace's prefix, or null if the key is not in this namespace. */
    String getUnqualifiedKey(String qualifiedKey) {
        // For INSTALLED, "i.age" gives "age", while "d.age" or null gives null.
        if (qualifiedKey == null || !qualifiedKey.startsWith(prefix)) {
            return null;
        }
        return qualifiedKey.substring(prefix.length());
    }
}
