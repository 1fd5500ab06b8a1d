/*
 * Task holding an ImageLoader whose run body is empty, so executing it has no effect.
 */
package com.apptimize;

class RefreshCallback extends AsyncTask
{
    final ImageLoader imageLoader;
    
    RefreshCallback(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
    
    @Override
    public void run() {
    }
}
