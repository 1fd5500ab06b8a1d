/*
 * Non-final time source, so a subclass can replace now() and elapsedSince follows it.
 */
package com.apptimize;

/**
 * The SDK's source of time.
 */
class Clock {

    /**
     * The wall-clock time in milliseconds.
     */
    long now() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds passed since the given {@link #now()} time.
     */
    long elapsedSince(long start) {
        // Built on now(); for example, a start of 1000 read when now() is 1250 gives 250.
        return now() - start;
    }
}
