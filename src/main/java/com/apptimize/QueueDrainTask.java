/*
 * Asks the bitmap loader to process its queue each time this task runs.
 */
package com.apptimize;

class QueueDrainTask extends AsyncTask {
    final BitmapLoader loader;

    QueueDrainTask(final BitmapLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.processQueue();
    }

}
