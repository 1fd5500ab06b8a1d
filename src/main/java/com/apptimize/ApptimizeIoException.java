/*
 * An IOException subtype that carries only a message.
 */
package com.apptimize;

import java.io.IOException;

public class ApptimizeIoException extends IOException {
    public ApptimizeIoException(String message) {
        super(message);
    }
}
