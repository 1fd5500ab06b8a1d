/*
 * A Date built from a boxed millisecond time; a null value throws NullPointerException when it is
 * unboxed.
 */
package com.apptimize;

import java.util.Date;

/**
 * A date made from a boxed time in milliseconds.
 */
class DateWrapper extends Date {
    DateWrapper(Long millis) {
        super(millis);
    }
}
