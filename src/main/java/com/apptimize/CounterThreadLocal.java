/*
 * initialValue runs once per thread, on that thread's first get, so holders are never shared
 * between threads.
 */
package com.apptimize;

/**
 * Gives each thread its own count holder, starting at 0, for a NestingCounter.
 */
final class CounterThreadLocal extends ThreadLocal<CounterHolder> {
    CounterThreadLocal(NestingCounter owner) {
    }

    @Override
    protected CounterHolder initialValue() {
        return new CounterHolder();
    }
}
