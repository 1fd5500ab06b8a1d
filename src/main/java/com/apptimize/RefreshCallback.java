package com.apptimize;

class RefreshCallback extends AsyncTask
{
    final ImageLoader imageLoader;
    
    RefreshCallback(final ImageLoader imageLoader) {
        super();
        this.imageLoader = imageLoader;
    }
    
    @Override
    public void run() {
    }
}
