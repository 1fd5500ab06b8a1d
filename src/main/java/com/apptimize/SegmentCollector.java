package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the labels of visited segments.
 */
class SegmentCollector extends AcceptAllVisitor {

    private FeatureStateResolver sessionState;
    private OverrideFilter config;
    private final Set<String> names = new HashSet<>();

    public SegmentCollector() {
    }

    @Override
    public boolean onRecord(VisitableSegment thing) {
        if (config.isOverriding()) {
            if (config.overrideValue()) {
                names.add(thing.getLabel());
                return true;
            } else {
                return true;
            }
        }
        if (!sessionState.isActive()) {
            names.add(thing.getLabel());
        }
        return true;
    }
}
