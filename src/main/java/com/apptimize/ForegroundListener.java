package com.apptimize;

import android.app.Activity;

/**
 * Sets the sync channel's active state on app lifecycle changes.
 */
class ForegroundListener implements AppLifecycleListener {
    final SyncChannel syncChannel;

    private ForegroundListener(SyncChannel syncChannel) {
        this.syncChannel = syncChannel;
    }

    @Override
    public void onAppForegrounded() {
        syncChannel.setActive(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        syncChannel.setActive(false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityStopped(activity);
    }
}
