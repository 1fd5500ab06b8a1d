/*
 * Runs the task once, at the earliest time requested, on a single daemon timer thread that every
 * instance shares. runAfter and the run itself both synchronize on the instance, which keeps
 * pending and dueAt consistent.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once after a delay. Asking again while a run is pending keeps the earlier of the
 * two times, so a task asked for soon is not put off by a later request.
 */
final class DelayedTask {
    /**
     * One daemon thread serves every instance, so it never keeps the process alive and the tasks
     * run one after another.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, DelayedTask.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Runnable task;
    private ScheduledFuture<?> pending;
    private long dueAt;

    DelayedTask(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task in delayMillis milliseconds, unless a run is already due sooner.
     */
    synchronized void runAfter(long delayMillis) {
        // For example, with a run due at 1000, a request at 900 with delay 500 gives 1400; that is
        // later, so it returns. The same request with delay 50 gives 950, which cancels the
        // earlier run and reschedules.
        long due = System.currentTimeMillis() + delayMillis;
        // A finished or cancelled future counts as no run pending, so a new time is always
        // accepted.
        if (pending != null && !pending.isDone()) {
            if (dueAt <= due) {
                return;
            }
            // cancel(false) does not interrupt a task that is already running.
            pending.cancel(false);
        }
        dueAt = due;
        pending = timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (DelayedTask.this) {
                    // pending is cleared before the task runs, so a request made while it runs
                    // schedules a new run instead of being ignored.
                    pending = null;
                }
                task.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
