/*
 * Handles the outcome of one install-id report. A success logs the status and id, then records the
 * id with the task's owning reporter, so that later report calls with the same id are skipped. A
 * failure is only logged, with the exception when there is one.
 */
package com.apptimize;

/**
 * Hears how the report of an install id went; a report that got through is kept by its
 * {@link GuidReporter}.
 */
class GuidReportCallback {
    final ReportGuidRequest request;

    GuidReportCallback(ReportGuidRequest request) {
        this.request = request;
    }

    void onSuccess(int status) {
        ApptimizeLog.debug(GuidReporter.TAG, status + " " + request.task.guid);
        request.task.owner.setReported(request.task.guid);
    }

    void onFailure(int status, Exception error) {
        if (error == null) {
            ApptimizeLog.warning(GuidReporter.TAG, status + " " + request.task.guid);
        } else {
            ApptimizeLog.warning(GuidReporter.TAG, status + " " + request.task.guid, error);
        }
    }
}
