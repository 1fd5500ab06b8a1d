/*
 * Posts deferred reflective calls. post looks up the method bound under a name and queues an async
 * task that invokes it with the given arguments. The task goes to the inherited executor when
 * there is one, otherwise to Dispatcher.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls a bound method of its owner later, on the worker thread.
 */
final class FallbackLoader extends MethodCaller {
    static final String TAG = FallbackLoader.class.getSimpleName();

    FallbackLoader(Object owner, Map<String, Method> methods, Object worker) {
        super(TAG, owner, methods, worker);
    }

    /**
     * Queues the call of the method bound under the name with the arguments.
     */
    void post(final String name, final Object... args) {
        // Resolved at post time, so a missing method is caught before anything is queued.
        final Method method = method(name);
        // An unknown name logs a warning with the name and queues nothing.
        if (method == null) {
            ApptimizeLog.warning(TAG, name);
            return;
        }
        AsyncTask call = new AsyncTask() {
            @Override
            public void run() {
                invoke(method, name, args);
            }
        };
        if (executor != null) {
            executor.execute(call);
        } else {
            Dispatcher.post(call);
        }
    }
}
