/*
 * Holds four static flags, each false unless set elsewhere.
 */
package com.apptimize;

/**
 * Flags read by ApptimizeLog, CryptoUtils, DiskStateCache and FlushTask; plain static
 * fields at their default value.
 */
final class RateLimiter {
    static boolean bypass;
    static boolean debug;
    static boolean useStorageDirectory;
    static boolean enabled;
}
