/*
 * Answers connectivity from the system ConnectivityManager's active network, holding only the
 * application context. A missing service or no active network counts as not connected.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
class NetworkMonitor {
    private final Context context;

    NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Connected means the active network reports isConnected, not merely that a network
        // exists.
        return info != null && info.isConnected();
    }
}
