/*
 * Immutable pair of bucket bounds; the constructor does not check that start is at most end.
 */
package com.apptimize;

/**
 * A half-open range [start, end) of user buckets.
 */
public class BucketRange {
    private final int start;
    private final int end;

    public BucketRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
