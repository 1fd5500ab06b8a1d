/*
 * Gets a map from long keys to string-keyed maps by running a NestedMapLookup through
 * Dispatcher.runAndWait. It returns what the lookup left in a shared AtomicReference, or null if
 * the lookup set nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class NestedMapFetcher extends Fetcher<Map<Long, Map<String, Object>>>
{
    final ApptimizeOptions options;

    NestedMapFetcher(ApptimizeOptions options)
    {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> fetch()
    {
        final AtomicReference<Map<Long, Map<String, Object>>> result =
            new AtomicReference<Map<Long, Map<String, Object>>>(null);
        Dispatcher.runAndWait(new NestedMapLookup(this, result));

        return result.get();
    }
}
