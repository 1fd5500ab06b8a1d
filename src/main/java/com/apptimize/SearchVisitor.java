package com.apptimize;

/**
 * Searches the tree depth-first: each node is shown to the wrapped visitor, and the walk
 * stops as soon as the visitor answers true for a node.
 */
class SearchVisitor extends AbstractVisitor {
    private final Visitor visitor;

    SearchVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    /**
     * @return true if the visitor answered true for this node or a node below it
     */
    @Override
    public boolean visit(Visitable node) {
        if (node.accept(visitor)) {
            return true;
        }
        for (Visitable child : node.getChildren()) {
            if (child.accept(this)) {
                return true;
            }
        }
        return false;
    }
}
