/*
 * A callback with one method, run when enrollments have been processed.
 */
package com.apptimize;

/**
 * Told when the enrollments have been processed.
 */
interface EnrollmentDoneCallback {
    void onDone();
}
