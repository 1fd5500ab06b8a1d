package com.apptimize;

/**
 * The Poller's timing hooks: the link's state changed (start or a due retry), or the link was
 * lost and a retry is to be scheduled.
 */
interface Callback2 {
    void onStateChanged();

    void onTimeout();
}
