/*
 * Funnels each of the eight typed visit overloads into the one abstract visit(Visitable), so a
 * subclass can handle every node kind in a single method. Each overload returns that method's
 * boolean unchanged.
 */
package com.apptimize;

/**
 * {@link Visitor} that forwards every typed visit to {@link #visit(Visitable)}.
 *
 */
public abstract class AbstractVisitor implements Visitor {
    public abstract boolean visit(Visitable object);

    @Override
    public boolean visit(Experiment object) {
        // The upcast selects the Visitable overload; without it, overload resolution would pick
        // this same typed method and recurse.
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(VisitableValue object) {
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(VisitableCondition object) {
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(VisitableRule object) {
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(VisitableSegment object) {
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(Component object) {
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(ExperimentOverride object) {
        return visit((Visitable) object);
    }

    @Override
    public boolean visit(VisitableTarget object) {
        return visit((Visitable) object);
    }

}
