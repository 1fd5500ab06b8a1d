package com.apptimize;

/**
 *
 * A thread-Safe counter utility which can be incremented or decremented.
 */
public class NestingCounter {

    private ThreadLocal<CounterHolder> counters = new CounterThreadLocal(this);

    /**
     * Increases the thread-local nesting count by 1.
     */
    public void increment() {
        CounterHolder counter = counters.get();
        counter.count++;
    }

    /**
     * Decreases the thread-local nesting count by 1.
     */
    public void decrement() {
        CounterHolder counter = counters.get();
        counter.count--;
    }

    /**
     *
     * @return the current nesting count of the current thread.
     */
    public int getCount() {
        CounterHolder counter = counters.get();
        return counter.count;
    }
}
