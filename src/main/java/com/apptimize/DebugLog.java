/*
 * The registry is a static map guarded by the class lock, and hookActive is derived from whether
 * that map is empty.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The debug hooks: a registry of hooks put on methods whose results may show the SDK's internals
 * (stack traces). While any hook is in place, ApptimizeLog shortens the throwables it logs.
 */
final class DebugLog {
    /** The Throwable method that gives the stack trace. */
    static final String HISTORY_METHOD_NAME = "getStackTrace";

    /** Whether hooks are in place; kept in step with the registry by verifyState. */
    static boolean hookActive;
    /** Whether the hook setup is done (DebugLogControl.init). */
    static boolean hookReady;

    /**
     * A LinkedHashMap keeps the hooks in the order they were first added.
     */
    private static final Map<Method, NotAuthorizedHook> hooks = new LinkedHashMap<>();

    /** Puts the hook on the method unless the method has one already. */
    static synchronized void addCheckedHookIfAbsent(Method method, NotAuthorizedHook hook) {
        // A second hook for the same method is dropped, not swapped in, so the first hook added
        // stays.
        if (!hooks.containsKey(method)) {
            hooks.put(method, hook);
            // Set on every new entry; verifyState clears it only once the map is empty.
            hookActive = true;
        }
    }

    /** Whether any hook is in place. */
    static synchronized boolean hasInvocations() {
        return !hooks.isEmpty();
    }

    /** Brings hookActive in step with the registry. */
    static synchronized void verifyState() {
        // Recomputes the flag from the map, for example after the map has been changed without
        // going through addCheckedHookIfAbsent.
        hookActive = !hooks.isEmpty();
    }

    static synchronized boolean isSetupComplete() {
        return hookReady;
    }
}
