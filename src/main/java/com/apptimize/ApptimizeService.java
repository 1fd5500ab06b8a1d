/*
 * Android service that hands other processes the binder for the SDK's messenger. onCreate fetches
 * the messenger only once the SDK's controller exists, and attaches the service to the
 * controller's agent service. onBind retries the fetch when the service was created too early, and
 * returns null while there is still no messenger. onDestroy detaches the service before the
 * platform tears it down.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The SDK's Android service: other processes of the app bind to it and talk to the SDK through
 * the messenger of the SDK's controller.
 */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        ApptimizeController core = Apptimize.getCore();
        if (core == null) {
            ApptimizeLog.warningForced(TAG, "service created before the SDK was set up");
            return;
        }
        messenger = new MessengerFetcher(this).fetch();
        if (core.getAgentService() != null) {
            core.getAgentService().attach(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null && Apptimize.getCore() != null) {
            messenger = new MessengerFetcher(this).fetch();
        }
        // A null binder leaves the binding client without a connection.
        if (messenger == null) {
            return null;
        }
        return new BinderFetcher(this).fetch();
    }

    @Override
    public void onDestroy() {
        ApptimizeController core = Apptimize.getCore();
        if (core != null && core.getAgentService() != null) {
            core.getAgentService().detach(this);
        }
        super.onDestroy();
    }
}
