/*
 * Keeps a stack of booleans over the walked segments, each true only when that segment's variant
 * id is in a fixed set of forced ids; an empty set means nothing is forced.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks, while an experiment is walked, whether the variant being visited is one of the forced
 * variants. While any variant is forced, the forced ones decide instead of the targeting.
 */
class OverrideFilter extends StateStack<VisitableSegment, Boolean> {
    private final Set<Long> forcedVariantIds;

    public OverrideFilter(Set<Long> forcedVariantIds) {
        super(VisitableSegment.class, false);
        // The copy means later changes to the caller's set do not change which variants count as
        // forced.
        this.forcedVariantIds = Collections.unmodifiableSet(new HashSet<>(forcedVariantIds));
    }

    @Override
    protected Boolean compute(VisitableSegment segment) {
        // Example: with forced ids {7}, a segment of variant 7 gives true and one of variant 8
        // gives false.
        return forcedVariantIds.contains(segment.getVariantId());
    }

    /**
     * Whether any variant is forced.
     */
    public boolean isOverriding() {
        return !forcedVariantIds.isEmpty();
    }

    /**
     * Whether the variant being visited is forced.
     */
    public boolean overrideValue() {
        return peek();
    }
}
