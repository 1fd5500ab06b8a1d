package com.apptimize;

import java.util.List;

/**
 * Collects variants.
 */
class VariantCollector extends AcceptAllVisitor {
    final VisitableGroup group;
    final List variants;

    VariantCollector(final VisitableGroup group, final List variants) {
        this.group = group;
        this.variants = variants;
    }

    @Override
    public boolean onRecord(VisitableSegment thing) {
        this.variants.add(thing);
        return true;
    }
}
