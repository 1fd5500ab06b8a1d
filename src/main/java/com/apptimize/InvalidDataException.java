/*
 * A checked exception for view property values, with or without a cause; converter fromJson
 * methods such as JsonSerializer's declare it.
 */
package com.apptimize;

/**
 * A value that cannot be read from or written to a view property.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
