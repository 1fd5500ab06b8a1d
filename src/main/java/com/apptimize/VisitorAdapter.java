/*
 * Drives the visit by recursing through getChildren, keeping each filter's stack in step with the
 * depth of the walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the experiment tree depth-first and shows each node to the wrapped visitor; the walk
 * goes below a node when the visitor answers true for it. The filters added are told of each
 * node before the visitor sees it and after the walk has left it, so that while a node and
 * the nodes below it are visited they hold their result for that node.
 */
class VisitorAdapter extends AbstractVisitor {
    private final Visitor visitor;
    private final List<StateStack<?, ?>> filters = new ArrayList<>();

    VisitorAdapter(Visitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Adds a filter; filters are told of a node in the order they were added.
     */
    VisitorAdapter addFilter(StateStack<?, ?> filter) {
        filters.add(filter);
        return this;
    }

    /**
     * @return always true: the walk of the node is done
     */
    @Override
    public boolean visit(Visitable node) {
        for (StateStack<?, ?> filter : filters) {
            filter.push(node);
        }
        // The finally block pops even when the visitor throws, so every push is matched and no
        // filter is left holding a node the walk has already left.
        try {
            if (node.accept(visitor)) {
                for (Visitable child : node.getChildren()) {
                    child.accept(this);
                }
            }
        } finally {
            // Filters are popped in reverse order of pushing, so the last filter told of a node is
            // the first one told that the walk has left it.
            for (int i = filters.size() - 1; i >= 0; i--) {
                filters.get(i).pop(node);
            }
        }
        return true;
    }
}
