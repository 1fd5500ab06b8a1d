/*
 * Wraps another visitor and keeps a stack of the user's bucket for each nested bucketing rule, so
 * the rule ranges below can ask getBucket for the innermost one.
 */
package com.apptimize;

import java.util.Stack;

/**
 * Walks an experiment for what the user gets from its bucketed variants. On entering a
 * bucketing rule it computes the user's bucket for it, which the rule ranges below are tested
 * against ({@link BucketState}).
 */
final class PayloadVisitor extends VisitorAdapter implements BucketState {
    static final String TAG = PayloadVisitor.class.getSimpleName();

    private final String userId;
    private final String configUrl;
    /**
     * One entry per bucketing rule being visited, innermost on top.
     */
    private final Stack<Integer> buckets = new Stack<>();

    /**
     * @param configUrl the address the metadata came from, named when a bucket cannot be computed
     */
    PayloadVisitor(String userId, String configUrl, Visitor handler) {
        super(handler);
        this.userId = userId;
        this.configUrl = configUrl;
    }

    @Override
    public boolean visit(Visitable node) {
        if (!(node instanceof VisitableCondition)) {
            return super.visit(node);
        }
        // A null bucket is logged with the metadata address and stored as -1, which lies in no
        // range, so that rule's ranges match nothing for this user.
        Integer bucket = ((VisitableCondition) node).computeBucket(userId, null);
        if (bucket == null) {
            ApptimizeLog.debug(TAG, configUrl);
            bucket = -1;
        }
        buckets.push(bucket);
        // The finally pops even if the walk throws, so an outer rule gets its own bucket back:
        // with outer bucket 37 and inner 5, getBucket gives 5 inside the inner rule and 37 again
        // after it.
        try {
            return super.visit(node);
        } finally {
            buckets.pop();
        }
    }

    /**
     * The user's bucket for the bucketing rule being visited; -1 (in no range) when there is none.
     */
    @Override
    public int getBucket() {
        return buckets.isEmpty() ? -1 : buckets.peek();
    }
}
