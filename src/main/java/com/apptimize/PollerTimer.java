/*
 * Interface through which a Poller hands off its timing: start calls onStateChanged, and a lost
 * session calls onTimeout.
 */
package com.apptimize;

/**
 * The Poller's timing hooks: the link's state changed (start or a due retry), or the link was
 * lost and a retry is to be scheduled.
 */
interface PollerTimer {
    void onStateChanged();

    void onTimeout();
}
