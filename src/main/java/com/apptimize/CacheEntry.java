/*
 * Immutable holder of a view node together with a list of parameter maps, built only through the
 * static of factory.
 */
package com.apptimize;

import java.util.List;

/**
 * A value of a {@link KeyedCache}: a view node or a list of parameter maps.
 */
final class CacheEntry {
    private final ViewNode node;
    private final List<ParamMap> params;

    /**
     * The list reference is stored as given, so later changes to the caller's list show through
     * getParams.
     */
    private CacheEntry(ViewNode node, List<ParamMap> params) {
        this.node = node;
        this.params = params;
    }

    /**
     * Both values, so that setting one keeps the other.
     */
    static CacheEntry of(ViewNode node, List<ParamMap> params) {
        return new CacheEntry(node, params);
    }

    ViewNode getNode() {
        return node;
    }

    List<ParamMap> getParams() {
        return params;
    }
}
