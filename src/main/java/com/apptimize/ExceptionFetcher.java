/*
 * Gets the RuntimeException for a named test by running an ExceptionLookup through
 * Dispatcher.runAndWait, then reading the shared AtomicReference it writes to.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ExceptionFetcher extends Fetcher<RuntimeException>
{
    final ApptimizeTest test;

    final String testName;

    final ApptimizeOptions options;

    ExceptionFetcher(ApptimizeTest test, String testName, ApptimizeOptions options)
    {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException fetch()
    {
        // There is no initial value, so null is returned unless the lookup sets one.
        final AtomicReference<RuntimeException> result = new AtomicReference<RuntimeException>();
        Dispatcher.runAndWait(new ExceptionLookup(this, result));

        return result.get();
    }
}
