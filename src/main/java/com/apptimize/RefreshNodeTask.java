/*
 * Deferred call that refreshes its stored TreeNode when run; it also holds a NodeVisitor
 * reference.
 */
package com.apptimize;

class RefreshNodeTask extends AsyncTask
{
    final NodeVisitor parent;
    final TreeNode node;
    
    RefreshNodeTask(final NodeVisitor parent, final TreeNode node) {
        this.parent = parent;
        this.node = node;
    }
    
    @Override
    public void run() {
        this.node.refresh();
    }
}
