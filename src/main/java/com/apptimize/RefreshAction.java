/*
 * Checks whether refresh is blocked and whether the SDK exists, then asks the SDK core to refresh.
 */
package com.apptimize;

/** Refreshes the metadata now, on the SDK's thread, when the app asks for it. */
class RefreshAction extends AsyncTask {
    RefreshAction(RefreshTask task) {
    }

    @Override
    public void run() {
        if (VariableResolver.isBlocked("refresh()")) {
            return;
        }
        SdkCore sdk = SdkCore.getInstance();
        // With no SDK instance, the refresh is skipped with a warning.
        if (sdk == null) {
            ApptimizeLog.warningForced(Apptimize.TAG, "SDK not set up; nothing to refresh");
            return;
        }
        sdk.refresh();
    }
}
