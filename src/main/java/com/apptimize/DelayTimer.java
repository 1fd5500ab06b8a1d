package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs its task once a delay has passed; scheduling again replaces a run that is still pending.
 */
class DelayTimer {
    final TaskScheduler scheduler;
    final AsyncTask task;
    private ScheduledFuture<?> pending;

    DelayTimer(TaskScheduler scheduler, AsyncTask task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    synchronized void schedule(long delayMillis) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = scheduler.executor.schedule(new ScheduledTask(scheduler, task), delayMillis, TimeUnit.MILLISECONDS);
    }
}
