/*
 * Serial executor on top of a shared executor. execute queues the task and, when no drain is in
 * progress, submits one drain job that runs queued tasks until the queue is empty.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks added to it one at a time, in order, on the given executor.
 */
class EventQueue implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /**
     * Guarded by this; true from the moment a drain job is submitted until it finds the queue
     * empty, so at most one drain exists at a time.
     */
    private boolean running = false;

    EventQueue(Executor executor) {
        this.executor = executor;
    }

    void add(AsyncTask task) {
        execute(task);
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            tasks.add(task);
            // A drain that is already scheduled will poll this task, so no second job is
            // submitted.
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (this) {
                // Clearing running under the same lock as the empty check means a task added
                // concurrently is either polled here or starts a new drain.
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            // Runs outside the lock, so a task can queue more work without waiting.
            ThreadUtil.runTagged(EventQueue.class.getSimpleName(), task);
        }
    }
}
