package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link NetworkLoader}: the named methods of an owner through which the owner's
 * state changes are replayed on the other instances that share its channel.
 */
final class MethodBinder {
    private final Object owner;
    private final Map<String, Method> methods = new LinkedHashMap<>();
    private String channel;

    MethodBinder(Object owner) {
        this.owner = owner;
        this.channel = owner.getClass().getName();
    }

    /**
     * Binds a method of the owner under a name.
     */
    MethodBinder bind(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    /**
     * Names the channel that the recorder joins (by default the owner's class name).
     */
    MethodBinder named(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Makes the recorder. A worker that is an {@link java.util.concurrent.Executor} runs the
     * replayed calls; otherwise they run on the caller's thread.
     */
    NetworkLoader build(Object worker) {
        return new NetworkLoader(owner, channel, methods, worker);
    }
}
