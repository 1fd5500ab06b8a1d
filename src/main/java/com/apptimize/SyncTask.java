/*
 * Walks a chain of preprocessors one step at a time. The head receives the metadata and a new
 * SyncTask built for the tail, so each step carries the rest of the chain forward.
 */
package com.apptimize;

final class SyncTask extends AsyncTask
{
    final StepChain preprocessors;
    final AsyncTask completionCallback;
    final ActionDefinition metaData;
    
    SyncTask(final StepChain preprocessors, final AsyncTask completionCallback, final ActionDefinition metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }
    
    @Override
    public void run() {
        // A null chain marks the end of the recursion, and the completion callback runs here.
        if (this.preprocessors == null) {
            this.completionCallback.run();
            if (!BuildConfig.flag) {
                return;
            }
        }
        ((ConfigObserver)this.preprocessors.head()).runPreprocessor(this.metaData, ExperimentStateManager.newSyncTask(this.metaData, this.preprocessors.tail(), this.completionCallback));
    }
}
