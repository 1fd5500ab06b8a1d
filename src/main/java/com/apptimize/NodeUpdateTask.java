/*
 * Async task whose run calls refresh on the stored observer node; the owner is kept but never
 * read.
 */
package com.apptimize;

class NodeUpdateTask extends AsyncTask {
    
    final Observer node;
    
    final NodeUpdater owner;
    
    NodeUpdateTask(NodeUpdater owner2, Observer node2) {
        this.owner = owner2;
        this.node = node2;
    }
    
    @Override
    public void run() {
        this.node.refresh();
    }

}
