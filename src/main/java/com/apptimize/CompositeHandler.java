/*
 * Combines two visitors into one, so that one walk serves both.
 */
package com.apptimize;

/**
 * Shows each node to two visitors, first then second; the walk goes below the node if either
 * wants it.
 */
final class CompositeHandler extends AbstractVisitor {
    private final Visitor first;
    private final Visitor second;

    CompositeHandler(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean visit(Visitable node) {
        // Both visitors are called before the answers are combined, so the second one sees every
        // node even when the first returned true; writing the calls inside || would skip it.
        boolean firstWants = node.accept(first);
        boolean secondWants = node.accept(second);
        return firstWants || secondWants;
    }
}
