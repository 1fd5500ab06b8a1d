/*
 * Gathers segment labels into a set while visiting and always continues the traversal. Both filter
 * fields must be assigned before the first visit.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the labels of visited segments.
 */
class SegmentCollector extends AcceptAllVisitor {

    FeatureStateResolver conditionFilter;
    OverrideFilter overrideFilter;
    /**
     * Being a set, it keeps a label seen on several segments only once.
     */
    final Set<String> names = new HashSet<>();

    public SegmentCollector() {
    }

    @Override
    public boolean visit(VisitableSegment segment) {
        // An active override decides alone. The label is added only when the override value is
        // true, and the condition filter is not consulted.
        if (overrideFilter.isOverriding()) {
            if (overrideFilter.overrideValue()) {
                names.add(segment.getLabel());
                return true;
            } else {
                return true;
            }
        }
        // Without an override, a label is kept only when the condition filter is inactive.
        if (!conditionFilter.isActive()) {
            names.add(segment.getLabel());
        }
        return true;
    }
}
