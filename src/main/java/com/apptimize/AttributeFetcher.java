/*
 * Looks up a named attribute by running an AttributeLookup through Dispatcher.runAndWait, then
 * reading the value it placed in a shared AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeFetcher extends Fetcher<Object>
{
    final String attributeName;

    AttributeFetcher(String attributeName)
    {
        this.attributeName = attributeName;
    }

    @Override
    public Object fetch()
    {
        // The reference is seeded with null, so null comes back when the lookup stores nothing.
        final AtomicReference<Object> result = new AtomicReference<Object>(null);
        Dispatcher.runAndWait(new AttributeLookup(this, result));

        return result.get();
    }
}
