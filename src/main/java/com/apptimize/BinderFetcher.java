/*
 * Returns the IBinder of the given service's messenger directly on the calling thread, without
 * going through the Dispatcher.
 */
package com.apptimize;

import android.os.IBinder;

class BinderFetcher extends Fetcher<IBinder>
{
    final ApptimizeService service;

    BinderFetcher(ApptimizeService service)
    {
        this.service = service;
    }

    @Override
    public IBinder fetch()
    {
        return service.messenger.getBinder();
    }
}
