/*
 * Wraps each run in a ScheduledTask on the scheduler's executor and remembers the last delay so
 * that reschedule can repeat it.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs its task once a delay has passed; scheduling again replaces a run that is still pending.
 */
class DelayTimer {
    final TaskScheduler scheduler;
    final AsyncTask task;
    ScheduledFuture<?> pending;
    /**
     * The last delay given to schedule; it is 0 until then, so calling reschedule first runs the
     * task at once.
     */
    private long delayMillis;

    DelayTimer(TaskScheduler scheduler, AsyncTask task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    /** Schedules the task again with the last delay. */
    synchronized void reschedule() {
        schedule(delayMillis);
    }

    synchronized void schedule(long delayMillis) {
        this.delayMillis = delayMillis;
        if (pending != null) {
            // cancel(false) lets a run already in progress finish; only a run that has not started
            // is dropped.
            pending.cancel(false);
        }
        // Each run gets a fresh ScheduledTask wrapper.
        pending = scheduler.executor.schedule(new ScheduledTask(scheduler, task), delayMillis, TimeUnit.MILLISECONDS);
    }
}
