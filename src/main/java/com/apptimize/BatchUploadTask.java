package com.apptimize;

import java.net.URI;

class BatchUploadTask extends AsyncTask {
    final BitmapLoader loader;
    final URI          uri;
    final int          batchNumber;

    BatchUploadTask(final BitmapLoader loader, final URI uri, final int batchNumber) {
        this.loader = loader;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        loader.fetch(uri, batchNumber);
    }

}
