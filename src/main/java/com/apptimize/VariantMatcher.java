/*
 * Finds the segment whose variant id equals variantId and stores it in the shared reference, which
 * the caller can read after the traversal.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantMatcher extends VariantFilter {

    final Experiment group;
    final long variantId;
    final AtomicReference found;

    VariantMatcher(Experiment group, long variantId, AtomicReference found) {
        this.group = group;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean matchesVariant(VisitableSegment segment) {
        if (segment.getVariantId() == variantId) {
            // Only a match writes the reference.
            found.set(segment);
            return true;
        }
        return false;
    }
}
