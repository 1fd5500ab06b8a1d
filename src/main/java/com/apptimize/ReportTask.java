/*
 * Runs on the SDK's task thread. It skips the call when VariableResolver reports it blocked and
 * warns when no controller is set up; otherwise it hands the IdTask's id to the controller.
 */
package com.apptimize;

/** Sets the user's id, on the SDK's thread. */
class ReportTask extends AsyncTask {
    final IdTask task;

    ReportTask(IdTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The check key embeds the id; for example, id abc gives setUserId(abc).
        if (VariableResolver.isBlocked("setUserId(" + task.id + ")")) {
            return;
        }
        ApptimizeController core = Apptimize.getCore();
        if (core == null) {
            ApptimizeLog.warningForced(Apptimize.TAG, "SDK not set up; the user id is not set");
            return;
        }
        core.setUserIdentifier(task.id);
    }
}
