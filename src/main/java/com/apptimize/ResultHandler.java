package com.apptimize;

/**
 * Passes the values of tracked rules to the parameters builder.
 */
class ResultHandler extends AcceptAllVisitor {
    TrackingFilter enabledFilter;
    private final ParametersBuilder sink;

    public ResultHandler(ParametersBuilder params) {
        sink = params;
    }

    @Override
    public boolean visit(VisitableRule visitable) {
        if (enabledFilter.peek()) {
            sink.add(visitable.getParameters());
        }
        return true;
    }
}
