/*
 * Holds one static boolean, debug, which is false until something sets it.
 */
package com.apptimize;

class ListenerFlags {
    static boolean debug;
}
