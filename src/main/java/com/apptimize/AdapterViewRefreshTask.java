package com.apptimize;

class AdapterViewRefreshTask extends AsyncTask {
    
    final AdapterViewNode adapterViewNode;
    
    final AdapterViewRefresher owner;
    
    AdapterViewRefreshTask(AdapterViewRefresher owner2, AdapterViewNode adapterViewNode2) {
        this.owner = owner2;
        this.adapterViewNode = adapterViewNode2;
    }
    
    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
