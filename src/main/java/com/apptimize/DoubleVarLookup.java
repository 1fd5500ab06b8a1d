/*
 * Resolves a double variable by the fetcher's name and writes it into the shared reference. Any
 * Number result is converted, and anything else falls back to the fetcher's default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads a double variable by name on the SDK's thread. */
final class DoubleVarLookup extends AsyncTask {
    final DoubleVarFetcher fetcher;
    final AtomicReference<Double> result;

    DoubleVarLookup(DoubleVarFetcher fetcher, AtomicReference<Double> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        // A blocked lookup returns without writing, so the reference keeps whatever the caller put
        // there.
        if (VariableResolver.isBlocked("getDouble(" + fetcher.varName + ")")) {
            return;
        }
        Object value = VariableResolver.valueOf(fetcher.varName, ApptimizeVar.TYPE_DOUBLE, null, (Object) Double.valueOf(fetcher.defaultValue));
        result.set(value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(fetcher.defaultValue));
    }
}
