package com.apptimize;

/**
 * Task for dispatching an ApptimizeOptions update together with the time it was received.
 */
final class ApptimizeOptionsTask extends AsyncTask {
    final ApptimizeOptions options;
    final ApptimizeReason reason;

    ApptimizeOptionsTask(ApptimizeOptions options, ApptimizeReason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        final long timeReceived = Apptimize.environment.clock().now();

        Dispatcher.execute(new ApptimizeOptionsAction(this, timeReceived));
    }
}
