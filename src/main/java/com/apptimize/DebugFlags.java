/*
 * One static switch with no accessors; it is false unless set elsewhere.
 */
package com.apptimize;

class DebugFlags {
    static boolean enabled;
}
