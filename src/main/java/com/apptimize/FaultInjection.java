package com.apptimize;

/**
 * Test hooks that make chosen calls fail.
 */
final class FaultInjection {
    /**
     * When positive, counts the package-info reads down; the read that brings it to zero fails.
     */
    static int packageInfoCountdown;
}
