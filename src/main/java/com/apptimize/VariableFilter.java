/*
 * A single-method predicate, so an anonymous class can implement it.
 */
package com.apptimize;

import java.util.Map;

/**
 * Chooses entries of a {@link PrefixedStore} by their prefixed key and value.
 */
public interface VariableFilter {
    boolean matches(Map.Entry<String, Object> entry);
}
