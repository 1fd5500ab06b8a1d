/*
 * Sends the install id once its value has been confirmed: report posts a ReportGuidTask to the
 * Dispatcher, and the success callback later stores the id through setReported.
 */
package com.apptimize;

/**
 * Reports the install id to the server at the given base address, on the SDK's thread.
 */
class GuidReporter {
    static final String TAG = GuidReporter.class.getSimpleName();

    final String baseUrl;
    private final ApiClient apiClient;
    /**
     * Volatile, so an id stored by setReported is seen by report on whatever thread calls it.
     */
    private volatile String reportedGuid;

    GuidReporter(String baseUrl, ApiClient apiClient) {
        this.baseUrl = baseUrl;
        this.apiClient = apiClient;
    }

    /**
     * Sends the install id, unless it has already been reported.
     */
    void report(String guid) {
        // A null guid throws here. Until a report succeeds, each repeat call with the same id
        // posts another task.
        if (guid.equals(reportedGuid)) {
            return;
        }
        Dispatcher.post(new ReportGuidTask(this, apiClient, guid));
    }

    void setReported(String guid) {
        reportedGuid = guid;
    }

}
