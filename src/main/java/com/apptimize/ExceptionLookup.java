/*
 * Async task around one named code-block test. It either runs the test's baseline itself or
 * delegates to the core by name, and it stores any RuntimeException in the shared reference for
 * the waiting caller.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a code-block test on the SDK's thread and hands back the RuntimeException that the run
 * threw, for the caller to rethrow. The baseline runs while the SDK is disabled or not set up.
 */
final class ExceptionLookup extends AsyncTask {
    final ExceptionFetcher fetcher;
    final AtomicReference<RuntimeException> result;

    ExceptionLookup(ExceptionFetcher fetcher, AtomicReference<RuntimeException> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeController core = Apptimize.getCore();
        // A blocked test name and a missing core both fall back to the baseline; only the missing
        // core logs a forced warning.
        if (VariableResolver.isBlocked("runTest(" + fetcher.testName + ")") || core == null) {
            if (core == null) {
                ApptimizeLog.warningForced(Apptimize.TAG, "SDK not set up; test " + fetcher.testName + " runs its baseline");
            }
            try {
                fetcher.test.baseline();
            } catch (RuntimeException e) {
                result.set(e);
            }
            return;
        }
        // Whatever runTestByName returns, null included, is stored for the caller.
        result.set(core.runTestByName(fetcher.testName, fetcher.test));
    }
}
