/*
 * Two operations: register a lifecycle listener, and ask whether the app is in the foreground.
 */
package com.apptimize;

/**
 * Tells whether the app is in the foreground and reports its changes to listeners.
 */
interface ForegroundMonitor {
    void addListener(AppLifecycleListener listener);

    boolean isInForeground();
}
