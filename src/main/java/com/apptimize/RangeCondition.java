package com.apptimize;

/**
 * Checks whether the bucket falls into one of a rule's ranges.
 */
class RangeCondition extends StateStack<VisitableRule,Boolean>{
    private BucketState bucketValue;

    public RangeCondition() {
        super(VisitableRule.class, true);
    }

    @Override
    protected Boolean compute(VisitableRule node) {
        final boolean parentResult = peek();
        for(BucketRange range : node.getRangeSet().getRanges()) {
            // Parent true and bucket within [start, end)
            boolean test = parentResult
                    && BucketState._access$900(bucketValue) >= range.getStart()
                    && BucketState._access$900(bucketValue) < range.getEnd();
            if (test) {
                return true;
            }
        }
        return false;
    }
}
