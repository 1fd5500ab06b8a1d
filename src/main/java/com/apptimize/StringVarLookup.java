/*
 * Puts into the shared reference the value VariableResolver gives for the fetcher's name, with the
 * fetcher's default passed along. The caller reads the result from that reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads a string variable by name on the SDK's thread. */
final class StringVarLookup extends AsyncTask {
    final StringVarFetcher fetcher;
    final AtomicReference<String> result;

    StringVarLookup(StringVarFetcher fetcher, AtomicReference<String> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        // When the lookup is blocked, the reference is left untouched, so the caller sees whatever
        // it held before.
        if (VariableResolver.isBlocked("getString(" + fetcher.varName + ")")) {
            return;
        }
        result.set(VariableResolver.valueOf(fetcher.varName, ApptimizeVar.TYPE_STRING, null, fetcher.defaultValue));
    }
}
