package com.apptimize;

/**
 * Passes the values of tracked rules to the parameters builder.
 */
class ResultHandler extends AcceptAllVisitor {
    private TrackingFilter enabledFilter;
    private final ParametersBuilder sink;

    public ResultHandler(ParametersBuilder params) {
        sink = params;
    }

    @Override
    public boolean onResult(VisitableRule visitable) {
        if (enabledFilter.peek()) {
            sink.add(visitable.getValue());
        }
        return true;
    }
}
