/*
 * Each code is the constant's name lower-cased with the root locale, so VARIABLE_TYPE_MISMATCH is
 * reported as variable_type_mismatch.
 */
package com.apptimize;

import java.util.Locale;

/**
 * Errors of the app's use of the SDK that the {@link ErrorReporter} reports.
 */
enum ErrorKind {
    VARIABLE_TYPE_MISMATCH;

    /** The error's code in the reported event. */
    String getCode() {
        return name().toLowerCase(Locale.ROOT);
    }
}
