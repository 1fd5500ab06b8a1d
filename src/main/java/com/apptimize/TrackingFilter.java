package com.apptimize;

/**
 * Determines whether the events of a container are tracked.
 */
class TrackingFilter extends StateStack<Container,Boolean> {
    FeatureStateResolver sessionState;
    RangeCondition rangeCondition;
    OverrideFilter config;

    public TrackingFilter() {
        super(Container.class, true);
    }

    @Override
    protected Boolean compute(Container node) {
        Boolean parentResult;

        if (config.isOverriding() && node instanceof VisitableSegment) {
            return config.overrideValue();
        }else {
            parentResult = peek();
            if (!sessionState.isSuppressed()) {
                parentResult = false;
            }
            if(node instanceof VisitableRule) {
                if (!rangeCondition.peek()) {
                    parentResult = false;
                }
            }
            if (sessionState.isBlocked()) {
                parentResult = true;
            }
            if (config.peek()) {
                parentResult = true;
            }
        }
        return parentResult;
    }
}
