/*
 * Subclasses supply only matchesVariant. The visit overloads send every segment to it and answer
 * false for experiments, values, conditions, rules, components, overrides and targets.
 */
package com.apptimize;

/**
 * Visitor that only looks at variants: every other node answers false, so a search goes on.
 */
abstract class VariantFilter implements Visitor {

    /**
     * @return true if the variant is the one searched for
     */
    public abstract boolean matchesVariant(VisitableSegment segment);

    @Override
    public boolean visit(VisitableSegment node) {
        // The answer goes straight back to the traversal, so a true here is the only way this
        // visitor reports a hit.
        return matchesVariant(node);
    }

    @Override
    public boolean visit(Experiment node) {
        return false;
    }

    @Override
    public boolean visit(VisitableValue node) {
        return false;
    }

    @Override
    public boolean visit(VisitableCondition node) {
        return false;
    }

    @Override
    public boolean visit(VisitableRule node) {
        return false;
    }

    @Override
    public boolean visit(Component node) {
        return false;
    }

    @Override
    public boolean visit(ExperimentOverride node) {
        return false;
    }

    @Override
    public boolean visit(VisitableTarget node) {
        return false;
    }
}
