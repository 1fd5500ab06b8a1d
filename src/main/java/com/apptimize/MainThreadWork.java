/*
 * A single method of work that takes no arguments and returns nothing.
 */
package com.apptimize;

/**
 * Work to be run on the main thread.
 */
interface MainThreadWork {
    void run();
}
