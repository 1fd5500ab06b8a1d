/*
 * Three foreground states, with STOPPING between STARTED and STOPPED.
 */
package com.apptimize;

/**
 * Foreground state of the app, as ForegroundTracker follows it.
 */
enum AppState {
    STARTED,
    STOPPING,
    STOPPED
}
