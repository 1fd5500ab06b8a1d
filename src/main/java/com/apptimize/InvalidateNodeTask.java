/*
 * Deferred call that invalidates its stored TreeNode when run; it also holds a NodeObserver
 * reference.
 */
package com.apptimize;

class InvalidateNodeTask extends AsyncTask
{
    final NodeObserver parent;
    final TreeNode node;
    
    InvalidateNodeTask(final NodeObserver parent, final TreeNode node) {
        this.parent = parent;
        this.node = node;
    }
    
    @Override
    public void run() {
        this.node.invalidate();
    }
}
