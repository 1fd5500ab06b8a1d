/*
 * Countdown task: each run decrements a shared counter, and only the run that brings it to zero
 * goes on to the continuation.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs after each tag list download of one load; the last one runs the load's continuation:
 * at once for a SYNC load, on the tag store's task queue for an ASYNC load.
 */
class CompletionHandler extends AsyncTask {
    final ExperimentLoader loader;
    final AtomicInteger remaining;
    final AsyncTask handler;
    final LoadMode mode;

    CompletionHandler(ExperimentLoader loader, AtomicInteger remaining, AsyncTask handler, LoadMode mode) {
        this.loader = loader;
        this.remaining = remaining;
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public void run() {
        // The counter must start at the number of downloads of the load; any run that leaves it
        // nonzero, including one below zero, returns without continuing.
        if (remaining.decrementAndGet() != 0) {
            return;
        }
        if (mode == LoadMode.SYNC) {
            handler.run();
        } else {
            // The queue is reached through the loader's tagStore.taskRunner fields.
            loader.tagStore.taskRunner.enqueue(handler);
        }
    }
}
