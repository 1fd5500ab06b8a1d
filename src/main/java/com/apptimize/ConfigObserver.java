package com.apptimize;

/**
 * A step that metadata passes through before it is applied. Each step runs the continuation
 * when it is done with the definition (at once, or once what it needs has been loaded).
 */
public interface ConfigObserver {

    /**
     * Called for newly received metadata (the sync chain).
     */
    void runPreprocessor(ActionDefinition definition, AsyncTask continuation);

    /**
     * Called when stored metadata is applied again (the fetch chain).
     */
    void runPostprocessor(ActionDefinition definition, AsyncTask continuation);
}
