/*
 * Owns one timer whose task is a PollTask built with this scheduler, so the poller delays its next
 * attempt by calling schedule with seconds. For example, 30 becomes 30000 ms.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

/**
 * Times the Poller's retries: schedule(seconds) runs a PollTask on the SDK's timer once the pause
 * is over (a later schedule replaces a pending one); the task asks the poller to open the link.
 */
final class RetryScheduler {
    final Poller poller;
    final DelayTimer timer;

    RetryScheduler(Poller poller, AgentContext context) {
        this.poller = poller;
        this.timer = context.getTimerFactory().newTimer(new PollTask(this, context));
    }

    void schedule(long delaySeconds) {
        timer.schedule(TimeUnit.SECONDS.toMillis(delaySeconds));
    }
}
