/*
 * Toggles the sync channel's active flag on lifecycle events. A stopped app sets it to true, while
 * a stopped activity or a started app sets it to false.
 */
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

    /**
     * The marker argument is ignored. Callers reach the private constructor only through this one.
     */
    ForegroundListener(SyncChannel syncChannel, EmptyHolder marker) {
        this(syncChannel);
    }

    @Override
    public void onAppStopped() {
        syncChannel.setActive(true);
    }

    public void onActivityStopped(Activity activity) {
        syncChannel.setActive(false);
    }

    @Override
    public void onAppStarted(Activity activity) {
        // A started app gets the same effect as a stopped activity: the channel is set inactive.
        onActivityStopped(activity);
    }
}
