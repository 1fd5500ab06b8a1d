/*
 * Calls descend on the stored observer node whenever the task is run.
 */
package com.apptimize;

class NodeInitTask extends AsyncTask {
    final NodeListener listener;
    final Observer     node;

    NodeInitTask(final NodeListener listener, final Observer node) {
        this.listener = listener;
        this.node = node;
    }

    @Override
    public void run() {
        node.descend();
    }

}
