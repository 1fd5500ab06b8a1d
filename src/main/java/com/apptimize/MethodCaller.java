/*
 * A base for calling an owner's methods by name. The constructor copies the name-to-method map
 * into an unmodifiable ordered copy, and keeps the worker as the executor only when it is one.
 * Subclasses look methods up with method and call them through invoke, which logs failures instead
 * of throwing them.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Calls bound methods of an owner by name, on the executor it was given if it was given one.
 */
abstract class MethodCaller {
    private final String tag;
    private final Object owner;
    private final Map<String, Method> methods;
    final Executor executor;

    MethodCaller(String tag, Object owner, Map<String, Method> methods, Object worker) {
        this.tag = tag;
        this.owner = owner;
        // The copy keeps the given map's order and is unaffected by later changes to that map.
        this.methods = Collections.unmodifiableMap(new LinkedHashMap<>(methods));
        // Any other worker, including null, leaves executor null.
        this.executor = worker instanceof Executor ? (Executor) worker : null;
    }

    /**
     * The method bound under the name, or null if none is.
     */
    Method method(String name) {
        return methods.get(name);
    }

    /**
     * Calls the method on the owner with the arguments; a failure is logged with the name.
     */
    void invoke(Method method, String name, Object[] args) {
        try {
            method.invoke(owner, args);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            // Logging here means a thrown method or a bad argument never reaches the caller.
            ApptimizeLog.warning(tag, name, e);
        }
    }
}
