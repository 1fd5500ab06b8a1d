/*
 * A value event for strings, with its number fixed at zero and its type name "string".
 */
package com.apptimize;

/**
 * Event that records a string value.
 */
public class StringEvent extends ValueEvent<String> {
    static final String TYPE = "string";

    public StringEvent(long timeInMs, String value) {
        super(timeInMs, 0, TYPE, value);
    }
}
