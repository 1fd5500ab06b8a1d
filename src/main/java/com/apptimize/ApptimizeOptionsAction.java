/*
 * Applies the log level of a pending options update on the SDK's thread. It does nothing when the
 * task carries no options or when VariableResolver.isBlocked reports the call, named with the
 * task's reason, as blocked.
 */
package com.apptimize;

/** Applies an update of the SDK's options on the SDK's thread. */
class ApptimizeOptionsAction extends AsyncTask {
    final ApptimizeOptionsTask task;
    final long timeReceived;

    ApptimizeOptionsAction(ApptimizeOptionsTask task, long timeReceived) {
        this.task = task;
        this.timeReceived = timeReceived;
    }

    @Override
    public void run() {
        if (task.options == null || VariableResolver.isBlocked("setOptions(" + task.reason + ")")) {
            return;
        }
        ApptimizeLog.setLevel(task.options.getLogLevel());
        ApptimizeLog.debug(Apptimize.TAG, "options updated (" + task.reason + ") at " + timeReceived);
    }
}
