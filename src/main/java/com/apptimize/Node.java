/*
 * Two views of one tracked node: the NodeTree state holding its changes, and its ordered path of
 * parameter maps.
 */
package com.apptimize;

import java.util.List;

/**
 * A place in the tracked view hierarchy: the changes that reach it and its path from the screen.
 */
public interface Node {
    NodeTree getState();

    /**
     * The parameter maps from the screen down to this node; a fresh list the caller may extend.
     */
    List<ParamMap> getPath();
}
