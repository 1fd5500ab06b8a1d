/*
 * Writes one verbose line per call under ViewObserver's tag: the binding name, an arrow, then the
 * method.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs the app's calls of tracked property setters.
 */
final class MethodLogger {
    static void log(BindingFactory<?, ?, ?> binding, Method method) {
        ApptimizeLog.verbose(ViewObserver.logTag, binding.getName() + " <- " + method);
    }
}
