/*
 * Takes the callback list stored under one batch number out of the loader's pending callbacks and
 * runs each callback in list order.
 */
package com.apptimize;

import java.util.List;

class BatchFlushTask extends AsyncTask {
    final ImageLoader loader;
    final int         batchNumber;

    BatchFlushTask(final ImageLoader loader, final int batchNumber) {
        this.loader = loader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        final List<AsyncTask> callbacks = loader.pendingCallbacks.remove(batchNumber);
        // A null result means nothing is pending for this batch number, so no callback runs.
        if (callbacks != null) {
            for (final AsyncTask callback : callbacks) {
                callback.run();
            }
        }
    }
}
