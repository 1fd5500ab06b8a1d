/*
 * Lists the rule operators and maps wire names to them; the wire name is the constant's own name,
 * so renaming a constant changes what rule JSON must contain.
 */
package com.apptimize;

/**
 * Operator of a targeting rule. Its wire name is the name it has in rule JSON.
 */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    BOOLEAN_EQUALS,
    MATCHES_MAP,
    IS_IN,
    IS_NOT_IN,
    SET_INTERSECTS,
    ALL_OF,
    ANY_OF,
    NOT,
    EXISTS,
    NOT_EXISTS,
    VALUE_MISSING,
    VALUE_PRESENT,
    KEY_DEFINED,
    KEY_UNDEFINED,
    OPERATOR_KNOWN,
    OPERATOR_UNKNOWN,
    UNKNOWN;

    /**
     * The operator with the given wire name, or UNKNOWN for null or an unknown name.
     */
    public static Operator fromString(String name) {
        // Matching is exact and case-sensitive: "EQUALS" gives EQUALS, "equals" gives UNKNOWN.
        if (name != null) {
            for (Operator op : values()) {
                // UNKNOWN is skipped in the loop; the name "UNKNOWN" still ends at UNKNOWN through
                // the fallback below.
                if (op != UNKNOWN && op.toString().equals(name)) {
                    return op;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The wire name.
     */
    @Override
    public String toString() {
        return name();
    }
}
