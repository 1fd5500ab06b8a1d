/*
 * Visitor that appends every ExperimentOverride it visits to the caller's list and returns true;
 * other node kinds are handled by the base visitor.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects the nodes of an experiment whose rules decide on an action.
 */
class FilterCollector extends AcceptAllVisitor {
    final List<FilterItem> filters;

    FilterCollector(Experiment group, List<FilterItem> filters) {
        this.filters = filters;
    }

    @Override
    public boolean visit(ExperimentOverride override) {
        filters.add(override);
        return true;
    }
}
