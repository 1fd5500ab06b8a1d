/*
 * Visitor whose eight visit overloads all return true without looking at their argument;
 * ParameterCollector extends it and overrides only the rule overload, so every other kind of node
 * still gets true.
 */
package com.apptimize;

public class AcceptAllVisitor implements Visitor {

    @Override
    public boolean visit(Experiment visitor) {
        return true;
    }

    @Override
    public boolean visit(VisitableValue visitor) {
        return true;
    }

    @Override
    public boolean visit(VisitableCondition visitor) {
        return true;
    }

    @Override
    public boolean visit(VisitableRule visitor) {
        return true;
    }

    @Override
    public boolean visit(VisitableSegment visitor) {
        return true;
    }

    @Override
    public boolean visit(Component visitor) {
        return true;
    }

    @Override
    public boolean visit(ExperimentOverride visitor) {
        return true;
    }

    @Override
    public boolean visit(VisitableTarget visitor) {
        return true;
    }

}
