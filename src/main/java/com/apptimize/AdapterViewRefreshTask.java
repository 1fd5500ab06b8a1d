/*
 * Async task whose run only calls refresh on the stored adapter view node. The owner reference is
 * kept alongside it but never read.
 */
package com.apptimize;

class AdapterViewRefreshTask extends AsyncTask {
    
    final AdapterViewNode adapterViewNode;
    
    final AdapterViewRefresher owner;
    
    AdapterViewRefreshTask(AdapterViewRefresher owner, AdapterViewNode adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }
    
    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
