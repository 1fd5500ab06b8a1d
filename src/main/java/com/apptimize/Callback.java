/*
 * Declares a single no-argument hook, onFinished, with no return value.
 */
package com.apptimize;

public interface Callback {
    void onFinished();
}
