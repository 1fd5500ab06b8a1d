/*
 * Reads a declared variable's resolved value into a shared AtomicReference, on the SDK's thread,
 * unless the fetcher holds no variable or the resolver blocks the call.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the value of a declared variable on the SDK's thread. */
final class ObjectVarLookup extends AsyncTask {
    final ObjectVarFetcher fetcher;
    final AtomicReference<Object> result;

    ObjectVarLookup(ObjectVarFetcher fetcher, AtomicReference<Object> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // On either early return the reference is left untouched, so the caller sees whatever it
        // put there before, such as a default.
        if (fetcher.apptimizeVar == null
                || VariableResolver.isBlocked("getValue(" + fetcher.apptimizeVar.name + ")")) {
            return;
        }
        result.set(VariableResolver.resolve((ApptimizeVar<Object>) fetcher.apptimizeVar).getResolvedValue());
    }
}
