/*
 * Delivers a single experiment-run callback to a listener supplied by the application. It passes
 * the experiment name and variant name read from the stored segment, plus whether this is the
 * first run.
 */
package com.apptimize;

/**
 * Task for notifying end-user subscribed listener callback when experiment is executed.
 *
 */
class ExperimentRunNotifyTask extends AsyncTask {
    final EnrollmentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final VisitableSegment abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(EnrollmentManager manager,
                            Apptimize.OnExperimentRunListener onExperimentRunListener,
                            VisitableSegment abVariant, boolean first) {
        this.manager = manager;
        this.listener = onExperimentRunListener;
        this.abVariant = abVariant;
        this.firstRun = first;
    }

    @Override
    public void run() {
        // Both names are read from the segment when the task runs, not when it is constructed.
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getName(), firstRun);
    }
}
