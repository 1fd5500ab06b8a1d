/*
 * Combines two visitors so a node passes when either accepts it; second is tried first, and first
 * runs only if second rejects the node.
 */
package com.apptimize;

public class OrPredicate extends AbstractVisitor {
    protected Visitor first;
    protected Visitor second;

    public OrPredicate(Visitor second, Visitor first) {
        this.second = second;
        this.first = first;
    }

    @Override
    public boolean visit(Visitable node) {
        return node.accept(second) || node.accept(first);
    }
}
