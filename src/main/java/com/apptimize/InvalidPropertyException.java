/*
 * Unchecked, so callers need not declare it; it carries only a message and no cause.
 */
package com.apptimize;

/** Thrown for a setting in the SDK's properties that is unknown or has a bad value. */
public class InvalidPropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidPropertyException(String message) {
        super(message);
    }
}
