package com.apptimize;

/**
 * Gives each thread its own count holder, starting at 0, for a NestingCounter.
 */
final class CounterThreadLocal extends ThreadLocal<CounterHolder> {
    final NestingCounter owner;

    CounterThreadLocal(NestingCounter owner) {
        this.owner = owner;
    }

    @Override
    protected CounterHolder initialValue() {
        return new CounterHolder();
    }
}
