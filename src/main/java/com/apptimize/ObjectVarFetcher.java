/*
 * Reads an ApptimizeVar's object value by seeding a shared AtomicReference with the default and
 * letting an ObjectVarLookup, run through Dispatcher.runAndWait, overwrite it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVarFetcher extends Fetcher<Object>
{
    final Object defaultValue;

    final ApptimizeVar apptimizeVar;

    final ApptimizeOptions options;

    ObjectVarFetcher(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options)
    {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object fetch()
    {
        // If the lookup sets nothing, the caller gets defaultValue back, even when that value is
        // null.
        final AtomicReference<Object> result = new AtomicReference<Object>(defaultValue);
        Dispatcher.runAndWait(new ObjectVarLookup(this, result));

        return result.get();
    }
}
