/*
 * Holds an EnrollmentManager and, on dispatch, posts a NotifyCallbacksTask bound to itself to the
 * Dispatcher instead of running the callbacks inline.
 */
package com.apptimize;

/**
 * Runs the enrollment manager's callbacks on the SDK's thread.
 */
final class CallbackDispatcher {
    final EnrollmentManager owner;

    CallbackDispatcher(EnrollmentManager owner) {
        this.owner = owner;
    }

    /**
     * Queues a run of every callback of the owner.
     */
    void dispatch() {
        Dispatcher.post(new NotifyCallbacksTask(this));
    }
}
