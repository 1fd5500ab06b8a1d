/*
 * Fetches an ApptimizeVar by passing a VariableFetchTask to Dispatcher.runAndWait and then reading
 * whatever that task left in a shared AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ApptimizeVarFetcher extends Fetcher<ApptimizeVar>
{
    final ApptimizeVar apptimizeVar;

    ApptimizeVarFetcher(ApptimizeVar apptimizeVar)
    {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar fetch()
    {
        // The reference starts empty, so fetch returns null if the task sets nothing.
        final AtomicReference<ApptimizeVar> result = new AtomicReference<ApptimizeVar>();
        Dispatcher.runAndWait(new VariableFetchTask(this, result));

        return result.get();
    }
}
