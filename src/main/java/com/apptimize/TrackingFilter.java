/*
 * Computes, for each entered container, whether its events are tracked. It starts from true at the
 * root and inherits the parent's result. All three collaborator fields must be assigned before
 * push is called.
 */
package com.apptimize;

/**
 * Determines whether the events of a container are tracked.
 */
class TrackingFilter extends StateStack<Container,Boolean> {
    FeatureStateResolver conditionFilter;
    RangeCondition rangeCondition;
    OverrideFilter overrideFilter;

    public TrackingFilter() {
        super(Container.class, true);
    }

    @Override
    protected Boolean compute(Container node) {
        Boolean parentResult;

        // For a segment, an active override returns its value directly and ignores the parent
        // result.
        if (overrideFilter.isOverriding() && node instanceof VisitableSegment) {
            return overrideFilter.overrideValue();
        }else {
            parentResult = peek();
            if (!conditionFilter.isSuppressed()) {
                parentResult = false;
            }
            // Only the range stack's current top is read. The order in which the two stacks are
            // pushed therefore decides whether this rule's own range result is used.
            if(node instanceof VisitableRule) {
                if (!rangeCondition.peek()) {
                    parentResult = false;
                }
            }
            // These two checks come last and can only force true, so they win over the false set
            // by the earlier checks.
            if (conditionFilter.isBlocked()) {
                parentResult = true;
            }
            if (overrideFilter.peek()) {
                parentResult = true;
            }
        }
        return parentResult;
    }
}
