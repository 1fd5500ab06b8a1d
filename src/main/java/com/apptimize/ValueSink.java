/*
 * Null payloads are ignored; every other payload is passed to the tracker's enrollment manager
 * through markAccessed.
 */
package com.apptimize;

/**
 * Receives the payload of each binding and rule that takes effect on a view, and marks it
 * as accessed with the enrollment manager.
 */
public class ValueSink {
    final ViewTracker tracker;

    ValueSink(ViewTracker tracker) {
        this.tracker = tracker;
    }

    public void send(String payload) {
        if (payload != null) {
            tracker.enrollmentManager.markAccessed(payload);
        }
    }
}
