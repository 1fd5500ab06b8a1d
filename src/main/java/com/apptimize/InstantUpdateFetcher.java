/*
 * Collects instant-update or winner info keyed by string. It runs an InstantUpdateLookup through
 * Dispatcher.runAndWait and returns the map that lookup puts in a shared AtomicReference.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantUpdateFetcher extends Fetcher<Map<String, ApptimizeInstantUpdateOrWinnerInfo>>
{
    final ApptimizeOptions options;

    InstantUpdateFetcher(ApptimizeOptions options)
    {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> fetch()
    {
        // The reference starts at null, which is what fetch returns if the lookup stores no map.
        final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result =
            new AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>>(null);
        Dispatcher.runAndWait(new InstantUpdateLookup(this, result));

        return result.get();
    }
}
