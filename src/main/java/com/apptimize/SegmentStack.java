/*
 * State stack whose state for a segment is that segment itself; it gives the base null where
 * FeatureStateResolver gives default flags.
 */
package com.apptimize;

/**
 * Converter that returns the segment unchanged.
 */
class SegmentStack extends StateStack<VisitableSegment, VisitableSegment> {

    public SegmentStack() {
        super(VisitableSegment.class, null);
    }

    @Override
    protected VisitableSegment compute(VisitableSegment top) {
        return top;
    }
}
