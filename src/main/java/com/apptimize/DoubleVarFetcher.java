/*
 * Reads a named double variable by seeding a shared AtomicReference with the default value and
 * letting a DoubleVarLookup, run through Dispatcher.runAndWait, replace it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVarFetcher extends Fetcher<Double>
{
    final double defaultValue;

    final String varName;

    final ApptimizeOptions options;

    DoubleVarFetcher(double defaultValue, String varName, ApptimizeOptions options)
    {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double fetch()
    {
        // The reference is seeded with the boxed default. For example, with a default of 1.5,
        // fetch returns 1.5 whenever the lookup leaves the reference untouched.
        final AtomicReference<Double> result = new AtomicReference<Double>(Double.valueOf(
            defaultValue));
        Dispatcher.runAndWait(new DoubleVarLookup(this, result));

        return result.get();
    }
}
