/*
 * threadName just returns Thread.getName for the given thread.
 */
package com.apptimize;

/**
 * Thread helpers for listing the threads (ThreadNameComparator sorts by these names).
 */
final class ThreadListing {
    static String threadName(Thread thread) {
        return thread.getName();
    }
}
