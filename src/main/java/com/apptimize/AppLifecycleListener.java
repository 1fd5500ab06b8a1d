/*
 * Callbacks for the app's foreground and background transitions. Only the start carries the
 * activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Told when the app comes to the foreground and when it has gone to the background.
 */
interface AppLifecycleListener {
    void onAppStarted(Activity activity);

    void onAppStopped();
}
