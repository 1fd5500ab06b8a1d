package com.apptimize;

/**
 * Checks whether the bucket falls into one of a rule's ranges.
 */
class RangeCondition extends StateStack<VisitableRule,Boolean>{
    BucketState bucketValue;

    public RangeCondition() {
        super(VisitableRule.class, true);
    }

    @Override
    protected Boolean compute(VisitableRule node) {
        final boolean parentResult = peek();
        for(BucketRange range : node.getRangeSet().getRanges()) {
            // Parent true and bucket within [start, end)
            boolean test = parentResult
                    && bucketValue.getBucket() >= range.getStart()
                    && bucketValue.getBucket() < range.getEnd();
            if (test) {
                return true;
            }
        }
        return false;
    }
}
