/*
 * Appends each visited segment to the caller's variants list in place and always continues the
 * traversal.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects variants.
 */
class VariantCollector extends AcceptAllVisitor {
    final Experiment group;
    final List variants;

    VariantCollector(final Experiment group, final List variants) {
        this.group = group;
        this.variants = variants;
    }

    @Override
    public boolean visit(VisitableSegment thing) {
        // There is no deduplication, so a segment visited twice is added twice.
        this.variants.add(thing);
        return true;
    }
}
