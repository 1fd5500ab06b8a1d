package com.apptimize;

/**
 * An exception thrown within the SDK.
 */
public class SdkException extends Exception {

    private static final long serialVersionUID = -2067110583615592536L;

    public SdkException(String message) {
        super(message);
    }
}
