package com.apptimize;

import java.util.List;

/**
 * A node of the experiment tree.
 */
public interface Visitable {
    /**
     * Calls the visitor's overload for this node's type and returns its answer.
     */
    boolean accept(Visitor visitor);

    /**
     * The nodes directly below this one.
     */
    List<? extends Visitable> getChildren();
}
