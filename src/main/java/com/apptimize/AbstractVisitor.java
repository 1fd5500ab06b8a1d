package com.apptimize;

/**
 * {@link Visitor} that forwards every typed visit to {@link #visit(Child)}.
 *
 */
public abstract class AbstractVisitor implements Visitor {
    public abstract boolean visit(Child object);

    @Override
    public boolean visit(Experiment object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(Rule object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(BucketingRule object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(ParameterEntry object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(Enrollment object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(Experience object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(OverrideEntry object) {
        return visit((Child) object);
    }

    @Override
    public boolean visit(Property object) {
        return visit((Child) object);
    }

}
