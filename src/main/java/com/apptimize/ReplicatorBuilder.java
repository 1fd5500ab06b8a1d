/*
 * Collects a method map keyed by name and a channel name for one owner, then passes them with a
 * worker to a StateReplicator. The channel starts as the owner's class name until named replaces
 * it. Bind and named calls are meant to come before build.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link StateReplicator}: the named methods of an owner through which the owner's
 * state changes are replayed on the other instances that share its channel.
 */
final class ReplicatorBuilder {
    private final Object owner;
    /**
     * Keeps insertion order; binding the same name twice replaces the earlier method.
     */
    private final Map<String, Method> methods = new LinkedHashMap<>();
    private String channel;

    ReplicatorBuilder(Object owner) {
        this.owner = owner;
        this.channel = owner.getClass().getName();
    }

    /**
     * Binds a method of the owner under a name.
     */
    ReplicatorBuilder bind(String name, Method method) {
        // Makes non-public methods of the owner callable when they are invoked later.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    /**
     * Names the channel that the recorder joins (by default the owner's class name).
     */
    ReplicatorBuilder named(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Makes the recorder. A worker that is an {@link java.util.concurrent.Executor} runs the
     * replayed calls; otherwise they run on the caller's thread.
     */
    StateReplicator build(Object worker) {
        return new StateReplicator(owner, channel, methods, worker);
    }
}
