package com.apptimize;

class AdapterViewRedrawTask extends AsyncTask {
    
    final AdapterViewNode adapterViewNode;
    
    final AdapterViewRefresher owner;
    
    AdapterViewRedrawTask(AdapterViewRefresher owner2, AdapterViewNode adapterViewNode2) {
        this.owner = owner2;
        this.adapterViewNode = adapterViewNode2;
    }
    
    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
