/*
 * A task that, when run, asks its BitmapLoader to fetch the one URI it holds, passing along the
 * batch number it was created with.
 */
package com.apptimize;

import java.net.URI;

class ImageFetchTask extends AsyncTask {
    final BitmapLoader loader;
    final URI          uri;
    final int          batchNumber;

    ImageFetchTask(final BitmapLoader loader, final URI uri, final int batchNumber) {
        this.loader = loader;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        loader.fetch(uri, batchNumber);
    }

}
