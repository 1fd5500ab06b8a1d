/*
 * Implemented by tracked view nodes; neither call returns a result.
 */
package com.apptimize;

/**
 * A node of the tracked views that can be refreshed against the changes, or invalidated when
 * its views have changed.
 */
interface TreeNode {
    void refresh();

    void invalidate();
}
