package com.apptimize;

/**
 * Switch read by the session refresh; it stays at its default.
 */
final class SdkFlags {
    static boolean debug;
}
