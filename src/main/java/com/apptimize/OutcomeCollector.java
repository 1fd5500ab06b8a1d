/*
 * Walks an experiment and appends into a caller-owned list: each component attaches its own
 * actions, and each override adds its one action.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects the actions of an experiment: those of its components and of its overrides.
 */
class OutcomeCollector extends AcceptAllVisitor {
    final List<Action> actions;

    OutcomeCollector(Experiment group, List<Action> actions) {
        this.actions = actions;
    }

    @Override
    public boolean visit(Component component) {
        component.attachRules(actions);
        // Returning true lets the walk go on past this node.
        return true;
    }

    @Override
    public boolean visit(ExperimentOverride override) {
        actions.add(override.getAction());
        return true;
    }
}
