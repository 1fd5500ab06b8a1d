/*
 * Stops the SDK core singleton. Then, if Apptimize.core exists, it clears its variant selector,
 * shuts down its sync channel and releases its experiment store, skipping each part that is null.
 */
package com.apptimize;

/**
 * Task for shutting down Apptimize SDK operations.
 *
 */
final class ShutdownTask extends AsyncTask {
    @Override
    public void run() {
        SdkCore.getInstance().stop();

        if (Apptimize.core != null) {
            if (Apptimize.core.getVariantSelector() != null) {
                Apptimize.core.getVariantSelector().clear();
            }
            SyncChannel syncChannel = Apptimize.core.getRuntimeState();
            if (syncChannel != null) {
                syncChannel.shutdown();
            }
            ExperimentStore store = Apptimize.core.getExperimentStore();
            if (store != null) {
                store.release();
            }
        }
    }
}
