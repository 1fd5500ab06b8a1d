/*
 * Turns errors into EventRecorder events: a kind becomes an ERROR event carrying its code, while a
 * keyed detail is turned into text and sent under that key.
 */
package com.apptimize;

/**
 * Reports the SDK's errors as diagnostic events: the error's code with the details of what
 * went wrong.
 */
class ErrorReporter {
    private final EventRecorder tracker;

    ErrorReporter(EventRecorder tracker) {
        this.tracker = tracker;
    }

    void report(ErrorKind kind) {
        tracker.track(EventKey.ERROR, new ErrorParams(kind.getCode()));
    }

    void report(EventKey key, Object detail) {
        String details;
        // An exception is flattened to its stack trace; anything else, null included, goes through
        // String.valueOf, so null becomes the text "null".
        if (detail instanceof Exception) {
            details = ReflectionUtils.stackTraceToString((Exception) detail);
        } else {
            details = String.valueOf(detail);
        }
        tracker.track(key, new ErrorParamsMap(this, key.getName(), details));
    }
}
