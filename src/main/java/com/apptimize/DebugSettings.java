/*
 * A single static switch, false by default, with no methods to change it.
 */
package com.apptimize;

final class DebugSettings {
    static boolean enabled;
}
