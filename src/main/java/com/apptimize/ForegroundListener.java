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

    public void onAppForegrounded() {
        syncChannel.setActive(true);
    }

    @Override
    public void onAppStopped() {
        syncChannel.setActive(false);
    }

    @Override
    public void onAppStarted(Activity activity) {
        onAppForegrounded();
    }
}
