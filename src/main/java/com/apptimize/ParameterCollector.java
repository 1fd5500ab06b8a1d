/*
 * Walks a structure with AcceptAllVisitor's accept-everything behaviour and, for each rule
 * reached, appends that rule's parameters to the shared parametersBuilder.
 */
package com.apptimize;

/**
 * Visitor that collects rule parameters into a parameters builder.
 */
class ParameterCollector extends AcceptAllVisitor {

    final ParametersBuilder parametersBuilder;

    final ActionRunner actionRunner;

    ParameterCollector(ActionRunner actionRunner, ParametersBuilder parametersBuilder) {
        int counter = ActionRunner.instanceCount;
        this.actionRunner = actionRunner;
        this.parametersBuilder = parametersBuilder;
        if (AsyncTask.flag) {
            counter++;
            ActionRunner.instanceCount = counter;
        }
    }

    @Override
    public boolean visit(final VisitableRule rule) {
        int counter = ActionRunner.instanceCount;
        // Returning true after adding keeps every rule accepted, as in the base class.
        parametersBuilder.add(rule.getParameters());
        if (counter != 0) {
            AsyncTask.flag = !AsyncTask.flag;
        }
        return true;
    }
}
