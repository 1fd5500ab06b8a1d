/*
 * Holds one static int, mode, that every user of the class shares.
 */
package com.apptimize;

class LifecycleFlags {
    static int mode;
}
