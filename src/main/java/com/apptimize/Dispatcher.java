/*
 * Runs tasks on one daemon thread that takes them from an unbounded queue; the thread starts when
 * the class is first initialized. post and enqueue always queue the task, and dispatch runs it
 * inline when already on that thread. runAndWait blocks the caller until its task has run and
 * rethrows any failure. Running inline on the worker avoids a task waiting on work queued behind
 * itself.
 */
package com.apptimize;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SDK's own worker thread. Tasks posted to it run one at a time, in order.
 */
final class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    /**
     * The queue is unbounded, so add never blocks or fails for lack of capacity.
     */
    private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private static final Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            loop();
        }
    }, TAG);

    static {
        // The worker is a daemon thread, so it never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop() {
        while (true) {
            final Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                // An interrupt is ignored and the loop goes on, so the worker never exits.
                continue;
            }
            ThreadUtil.runTagged(TAG, task);
        }
    }

    private static boolean isDispatcherThread() {
        return Thread.currentThread() == thread;
    }

    /** Id of the SDK's thread. */
    static long currentId() {
        return thread.getId();
    }

    /** Queues the task on the SDK's thread. */
    static void post(Runnable task) {
        queue.add(task);
    }

    /** Queues the task on the SDK's thread. */
    static void enqueue(Runnable task) {
        queue.add(task);
    }

    /** Runs the task now when called on the SDK's thread, else queues it there. */
    static void dispatch(Runnable task) {
        if (isDispatcherThread()) {
            ThreadUtil.runTagged(TAG, task);
        } else {
            queue.add(task);
        }
    }

    /** Runs the task on the SDK's thread and returns once it has run. */
    static void execute(Runnable task) {
        runAndWait(task);
    }

    /**
     * Runs the task on the SDK's thread and waits for it; on that thread it runs at once.
     * An exception the task throws is thrown here.
     */
    static void runAndWait(Runnable task) {
        if (isDispatcherThread()) {
            // On the worker itself the task runs directly. Queueing it and waiting would block
            // forever, because the worker would be waiting on itself.
            task.run();
            return;
        }
        // FutureTask catches the task's exception so that get can deliver it to this caller.
        final FutureTask<Void> future = new FutureTask<>(task, null);
        queue.add(future);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    future.get();
                    return;
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait; it is remembered, and the flag is
                    // restored in finally once the task is done.
                    interrupted = true;
                } catch (ExecutionException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    // Any other throwable is wrapped in a RuntimeException, because a Runnable
                    // cannot declare checked exceptions.
                    throw new RuntimeException(cause);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
