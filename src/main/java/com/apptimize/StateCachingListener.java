/*
 * Wraps another lifecycle listener. On each foreground or background change it first updates the
 * cache file, unless the cache is disabled, and then forwards the call unchanged.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes foreground changes on to a listener and keeps the DiskStateCache file while the app is in
 * the foreground: it holds the name of the activity that brought the app there, and a file left
 * behind tells the next start that the app ended while in the foreground.
 */
class StateCachingListener implements AppLifecycleListener {
    final DiskStateCache cache;
    final AppLifecycleListener listener;

    StateCachingListener(DiskStateCache cache, AppLifecycleListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public void onAppStarted(Activity activity) {
        // The file is written before the wrapped listener runs, so the class name is already on
        // disk if that listener throws. With the cache disabled, only the forwarding happens.
        if (!cache.isDisabled()) {
            cache.writeCacheFile(activity.getClass().getName());
        }
        listener.onAppStarted(activity);
    }

    @Override
    public void onAppStopped() {
        if (!cache.isDisabled()) {
            cache.deleteCacheFile();
        }
        listener.onAppStopped();
    }
}
