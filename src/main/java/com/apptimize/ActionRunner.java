/*
 * Runs a config action's pre- and post-processing tasks. For an Experiment, it first walks the
 * experiment with a parameter-collecting visitor and reports the built parameters before the task
 * runs.
 */
package com.apptimize;

public class ActionRunner implements ConfigObserver {
    RuleParameterCollector reporter;

    public ActionRunner(RuleParameterCollector reporter) {
        this.reporter = reporter;
    }

    @Override
    public void runPreprocessor(ActionDefinition actionDefinition, AsyncTask runnable) {
        if (actionDefinition instanceof Experiment) {
            ParametersBuilder builder = ParametersBuilder.create();
            VisitorAdapter visitor = new VisitorAdapter(new ParameterCollector(this, builder));
            ((Experiment) actionDefinition).accept(visitor);
            reporter.collect(builder.build());
        }
        // The task runs for every definition, after any parameter report.
        runnable.run();
    }

    @Override
    public void runPostprocessor(ActionDefinition actionDefinition, AsyncTask runnable) {
        runnable.run();
    }

    public static int instanceCount;
}
