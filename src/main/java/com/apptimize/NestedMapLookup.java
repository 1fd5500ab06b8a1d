/*
 * A task that, when run, copies the controller's metadata by time into the shared reference. If
 * VariableResolver blocks the call or no controller exists yet, the reference is left as it was.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the metadata by time on the SDK's thread. */
final class NestedMapLookup extends AsyncTask {
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    NestedMapLookup(NestedMapFetcher fetcher, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeController core = Apptimize.getCore();
        if (VariableResolver.isBlocked("getMetadataByTime()") || core == null) {
            return;
        }
        result.set(core.getMetadataByTime());
    }
}
