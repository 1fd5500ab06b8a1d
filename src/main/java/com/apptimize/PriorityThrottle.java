/*
 * Holds a single static flag, false unless set elsewhere.
 */
package com.apptimize;

/**
 * Flag read by EventLogger; a plain static field at its default value.
 */
final class PriorityThrottle {
    static boolean eventLoggingEnabled;
}
