/*
 * Asynchronous task whose run asks the stored adapter view node to refresh. The owning refresher
 * is stored, but run does not read it.
 */
package com.apptimize;

class AdapterViewRedrawTask extends AsyncTask {
    
    final AdapterViewNode adapterViewNode;
    
    final AdapterViewRefresher owner;
    
    AdapterViewRedrawTask(AdapterViewRefresher owner, AdapterViewNode adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }
    
    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
