package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Calls a bound method of its owner later, on the worker thread.
 */
final class FallbackLoader {
    static final String TAG = FallbackLoader.class.getSimpleName();

    private final Object owner;
    private final Map<String, Method> methods;
    private final Executor executor;

    FallbackLoader(Object owner, Map<String, Method> methods, Object worker) {
        this.owner = owner;
        this.methods = Collections.unmodifiableMap(new LinkedHashMap<>(methods));
        this.executor = worker instanceof Executor ? (Executor) worker : null;
    }

    /**
     * Queues the call of the method bound under the name with the arguments.
     */
    void post(final String name, final Object... args) {
        final Method method = methods.get(name);
        if (method == null) {
            ApptimizeLog.warning(TAG, name);
            return;
        }
        AsyncTask call = new AsyncTask() {
            @Override
            public void run() {
                try {
                    method.invoke(owner, args);
                } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                    ApptimizeLog.warning(TAG, name, e);
                }
            }
        };
        if (executor != null) {
            executor.execute(call);
        } else {
            Dispatcher.post(call);
        }
    }
}
