/*
 * Plain static fields with Java's default of false. Nothing here sets them, and they are not
 * volatile.
 */
package com.apptimize;

/**
 * Switches read by the settings store, the experiment managers and the loader; they stay at
 * their defaults.
 */
final class RuntimeFlags {
    static boolean debugEnabled;
    static boolean singlePass;
    static boolean active;
}
