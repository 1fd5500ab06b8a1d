/*
 * Runs SDK initialization as an async task, using the context, app key and options held by an
 * InitLauncher, and then records how long initialization took.
 */
package com.apptimize;

class InitializeRunnable extends AsyncTask
{
    final InitLauncher launcher;
    
    InitializeRunnable(final InitLauncher launcher) {
        this.launcher = launcher;
    }
    
    @Override
    public void run() {
        // The start time is read before initialize so the recorded duration covers the whole call,
        // and if initialize throws, no duration is recorded.
        final long start = Apptimize.environment.clock().now();
        Apptimize.initialize(this.launcher.context, this.launcher.appKey, this.launcher.options);
        Apptimize.startupMetrics.recordInitDuration(Apptimize.environment.clock().elapsedSince(start));
    }
}
