/*
 * Declares one overload per node type, including VisitableTarget, which does not extend Visitable.
 * Java picks the overload from the static type of the argument that each accept passes.
 */
package com.apptimize;

/**
 * Visits the nodes of the experiment tree. A node's {@link Visitable#accept(Visitor)} calls the
 * overload of its type. What the returned flag means is up to the walker that drives the visit.
 */
public interface Visitor {
    boolean visit(Experiment node);

    boolean visit(VisitableValue node);

    boolean visit(VisitableCondition node);

    boolean visit(VisitableRule node);

    boolean visit(VisitableSegment node);

    boolean visit(Component node);

    boolean visit(ExperimentOverride node);

    boolean visit(VisitableTarget node);
}
