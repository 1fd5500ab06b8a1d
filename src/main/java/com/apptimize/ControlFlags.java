/*
 * Two package-wide settings that have no accessors; readers use the fields directly.
 */
package com.apptimize;

/**
 * Flags read by other files (RingBuffer, StatusLine, TargetSetCollector); plain static
 * fields at their default value.
 */
final class ControlFlags {
    static int mode;
    static boolean stopAfterFirst;
}
