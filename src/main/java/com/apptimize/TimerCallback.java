/*
 * Poller callback: on a state change it takes the poller's lock and either resumes a paused poller
 * or runs a pending poll; on timeout it asks the poller's scheduler to schedule with 5.
 */
package com.apptimize;

class TimerCallback implements PollerTimer {
    final Poller poller;
    final DelayTimer owner;

    TimerCallback(Poller poller){
        this.poller = poller;
        this.owner = poller.scheduler.timer;
    }

    @Override
    public void onStateChanged() {
        synchronized(this.poller) {
            if (this.poller.state == PollerState.PAUSED) {
                this.poller.state = PollerState.ACTIVE;
                this.poller.resume();
                // After a resume, the pending-poll check is reached only when
                // SyncChannel.debugEnabled is set.
                if (!SyncChannel.debugEnabled)
                    return;
            }

            if (this.poller.state == PollerState.POLL_PENDING)
                this.poller.pollNow();
        }
    }

    @Override
    public void onTimeout() {
        this.poller.scheduler.schedule(5L);
    }
}
