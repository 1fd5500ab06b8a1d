package com.apptimize;

/**
 * Task for notifying SDK core that user explicitly set desired variant ID of an experiment.
 *
 */
final class SetVariantTask extends AsyncTask {
    final Long variantId;

    SetVariantTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        Dispatcher.enqueue(new SetVariantAction(this));
    }
}
