/*
 * A checked exception that carries a message only, with no constructor that takes a cause.
 */
package com.apptimize;

/**
 * A screenshot could not be made ready for sending; the upload is tried again later.
 */
public class UploadException extends Exception {
    public UploadException(String message) {
        super(message);
    }
}
