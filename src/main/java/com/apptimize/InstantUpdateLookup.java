/*
 * A task that, when run, copies the controller's instant updates and winners into the shared
 * reference. If VariableResolver blocks the call or no controller exists yet, the reference is
 * left as it was, so the caller sees its earlier value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the instant updates and winners on the SDK's thread. */
final class InstantUpdateLookup extends AsyncTask {
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result;

    InstantUpdateLookup(InstantUpdateFetcher fetcher, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result) {
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeController core = Apptimize.getCore();
        if (VariableResolver.isBlocked("getInstantUpdates()") || core == null) {
            return;
        }
        result.set(core.getInstantUpdates());
    }
}
