/*
 * Collects named methods of a single owner and then hands them, with a worker, to a
 * FallbackLoader.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link FallbackLoader}: the named methods of an owner that can be called later on
 * the SDK's worker thread.
 */
final class DeferredBinder {
    private final Object owner;
    private final Map<String, Method> methods = new LinkedHashMap<>();

    DeferredBinder(Object owner) {
        this.owner = owner;
    }

    DeferredBinder bind(String name, Method method) {
        // Access checks are turned off at bind time so that private methods can be called later.
        method.setAccessible(true);
        // Binding a name again replaces the earlier method but keeps the name's original position
        // in the map.
        methods.put(name, method);
        return this;
    }

    /**
     * Makes the loader. A worker that is an {@link java.util.concurrent.Executor} runs the
     * calls; otherwise they go to the SDK's own thread.
     */
    FallbackLoader build(Object worker) {
        return new FallbackLoader(owner, methods, worker);
    }
}
