package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the labels of visited segments.
 */
class SegmentCollector extends AcceptAllVisitor {

    FeatureStateResolver sessionState;
    OverrideFilter config;
    final Set<String> names = new HashSet<>();

    public SegmentCollector() {
    }

    @Override
    public boolean visit(VisitableSegment segment) {
        if (config.isOverriding()) {
            if (config.overrideValue()) {
                names.add(segment.getLabel());
                return true;
            } else {
                return true;
            }
        }
        if (!sessionState.isActive()) {
            names.add(segment.getLabel());
        }
        return true;
    }
}
