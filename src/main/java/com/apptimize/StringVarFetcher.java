/*
 * Reads a named string variable by seeding a shared AtomicReference with the default and letting a
 * StringVarLookup, run through Dispatcher.runAndWait, replace it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVarFetcher extends Fetcher<String>
{
    final String defaultValue;

    final String varName;

    final ApptimizeOptions options;

    StringVarFetcher(String defaultValue, String varName, ApptimizeOptions options)
    {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String fetch()
    {
        // If the lookup sets nothing, defaultValue is returned unchanged, including when it is
        // null.
        final AtomicReference<String> result = new AtomicReference<String>(defaultValue);
        Dispatcher.runAndWait(new StringVarLookup(this, result));

        return result.get();
    }
}
