package com.apptimize;

/**
 * Build-time switch read by the task loops; it stays at its default.
 */
final class BuildConfig {
    static boolean flag;
}
