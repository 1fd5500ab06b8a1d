/*
 * Holds one int that starts at zero and is read and written only through static accessors that
 * take the counter.
 */
package com.apptimize;

/**
 * A count that CounterTask advances by one each time it runs.
 */
final class TickCounter {
    private int count;

    static int getCount(TickCounter counter) {
        return counter.count;
    }

    static void setCount(TickCounter counter, int count) {
        counter.count = count;
    }
}
