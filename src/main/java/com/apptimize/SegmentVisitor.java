package com.apptimize;

/**
 * Walks an experiment for the segments the user is counted in.
 */
final class SegmentVisitor extends VisitorAdapter {
    SegmentVisitor(Visitor collector) {
        super(collector);
    }
}
