/*
 * Executor that hands work to the static Dispatcher. execute posts to it, and isWorkerThread
 * compares the current thread's id with the dispatcher's. checkThread only logs a warning when it
 * is called from another thread; it does not throw.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * The services' worker: the SDK's own thread (the {@link Dispatcher}'s), where the SDK's state
 * changes run one at a time in order.
 */
class AgentWorker implements Executor {
    static final String TAG = AgentWorker.class.getSimpleName();

    @Override
    public void execute(Runnable task) {
        Dispatcher.post(task);
    }

    /**
     * Makes a task that runs the given one once its delay has passed.
     */
    DelayedTask createTask(Runnable task) {
        return new DelayedTask(task);
    }

    boolean isWorkerThread() {
        return Thread.currentThread().getId() == Dispatcher.currentId();
    }

    /**
     * Logs a caller that should run on the worker thread and does not.
     */
    void checkThread() {
        if (!isWorkerThread()) {
            // The new exception is only logged, never thrown, so the log shows the caller's stack
            // trace.
            ApptimizeLog.warning(TAG, Thread.currentThread().getName(), new IllegalStateException());
        }
    }
}
