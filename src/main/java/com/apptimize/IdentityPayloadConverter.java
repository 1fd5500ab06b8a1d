package com.apptimize;

/**
 * Converter that returns the segment unchanged.
 */
class IdentityPayloadConverter extends StateStack<VisitableSegment, VisitableSegment> {

    public IdentityPayloadConverter() {
        super(VisitableSegment.class, null);
    }

    @Override
    protected VisitableSegment compute(VisitableSegment top) {
        return top;
    }
}
