/*
 * Records a double value with its time, using zero as the numeric value when the value is null.
 */
package com.apptimize;

/**
 * Event that records a double value.
 */
public class DoubleEvent extends ValueEvent<Double> {
    static final String TYPE = "double";

    public DoubleEvent(long timeInMs, Double value) {
        super(timeInMs, value != null ? value : 0, TYPE, value);
    }
}
