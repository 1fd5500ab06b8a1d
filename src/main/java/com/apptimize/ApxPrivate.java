/*
 * Static debug switches; both stay false until code sets them.
 */
package com.apptimize;

/**
 * Debug switches of the view tracking; off unless a developer turns them on.
 */
final class ApxPrivate {
    static boolean describeViews;
    static boolean logPropertyCalls;
}
