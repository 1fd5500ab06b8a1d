/*
 * Reads one user attribute on the SDK's thread into a shared AtomicReference. The reference stays
 * untouched when the SDK's controller is missing or when VariableResolver.isBlocked reports the
 * lookup as blocked.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Reads one of the user's attributes on the SDK's thread. */
final class AttributeLookup extends AsyncTask {
    final AttributeFetcher fetcher;
    final AtomicReference<Object> result;

    AttributeLookup(AttributeFetcher fetcher, AtomicReference<Object> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeController core = Apptimize.getCore();
        if (VariableResolver.isBlocked("getAttribute(" + fetcher.attributeName + ")") || core == null) {
            return;
        }
        result.set(core.getAttribute(fetcher.attributeName));
    }
}
