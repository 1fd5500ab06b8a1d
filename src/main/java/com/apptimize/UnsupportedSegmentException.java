/*
 * A checked exception that carries only a message, so every caller must catch or declare it.
 */
package com.apptimize;

/**
 * A bucketing rule holds a hash segment of a kind the bucketing does not know.
 */
public class UnsupportedSegmentException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedSegmentException(String message) {
        super(message);
    }
}
