/*
 * A value event of the integer type.
 */
package com.apptimize;

/**
 * Event that records an integer value.
 */
public class IntegerEvent extends ValueEvent<Integer> {
    static final String TYPE = "integer";

    public IntegerEvent(long timeInMs, Integer value) {
        // A null value goes in as 0 in the second argument but unchanged as the last one.
        super(timeInMs, value != null ? value : 0, TYPE, value);
    }
}
