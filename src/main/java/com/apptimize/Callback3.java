package com.apptimize;

/**
 * Told when the enrollments have been processed.
 */
interface Callback3 {
    void onDone();
}
