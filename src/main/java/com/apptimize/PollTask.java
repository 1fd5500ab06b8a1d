package com.apptimize;

/**
 * Task for running the tracker's poll when the network is connected.
 *
 */
class PollTask extends AsyncTask {
    final RetryScheduler tracker;
    final AgentContext env;

    PollTask(RetryScheduler tracker, AgentContext env) {
        this.tracker = tracker;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getNetwork().isConnected()) {
            return;
        }
        if (tracker.poller != null) {
            tracker.poller.poll();
        }
    }
}
