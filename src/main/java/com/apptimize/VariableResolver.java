/*
 * Every read goes through resolve, which writes the resolved value into the declared var itself
 * and returns that same instance, so callers read getResolvedValue from what they passed in.
 */
package com.apptimize;

/**
 * Resolves a declared variable for the user: the value that the user's variant sets, else the
 * variable's default (also while the SDK is not set up).
 */
final class VariableResolver {
    static <T> ApptimizeVar<T> resolve(ApptimizeVar<T> var) {
        if (var == null) {
            return null;
        }
        ApptimizeController core = Apptimize.getCore();
        if (core == null) {
            // Without a core, no lookup is tried, and a forced debug line names the var.
            ApptimizeLog.debugForced(Apptimize.TAG, "SDK not set up; " + var.name + " keeps its default");
            var.setResolvedValue(var.defaultValue);
            return var;
        }
        var.setResolvedValue(core.getVariableValue(var));
        return var;
    }

    /** The value of a variable read by name, type and default. */
    static <T> T valueOf(String name, String type, String nestedType, T defaultValue) {
        // Declares a new var on every call and returns only its resolved value, not the var.
        return resolve(ApptimizeVar.declare(name, type, nestedType, defaultValue)).getResolvedValue();
    }

    /** Whether the call guard (the kill switch) stops the call named by the message. */
    static boolean isBlocked(String message) {
        DiskStateCache guard = Apptimize.callGuard;
        // With no guard nothing is blocked; otherwise the single log call at VERBOSE both logs and
        // gives the answer.
        return guard != null && guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, message);
    }
}
