/*
 * All five entry points funnel into run. They differ only in whether a label is prefixed to the
 * logged class name.
 */
package com.apptimize;

/**
 * Runs a task on the calling thread; an exception it throws is logged under the caller's tag
 * instead of reaching the thread that runs it.
 */
final class ThreadUtil {

    static void runTagged(String tag, Runnable task) {
        run(tag, task, null);
    }

    static void execute(String tag, Runnable task) {
        run(tag, task, null);
    }

    static void post(String tag, Runnable task) {
        run(tag, task, null);
    }

    static void runGuarded(String tag, Runnable task) {
        run(tag, task, null);
    }

    static void postLabeled(String tag, Runnable task, String label) {
        run(tag, task, label);
    }

    private static void run(String tag, Runnable task, String label) {
        try {
            task.run();
        } catch (RuntimeException e) {
            String name = task.getClass().getName();
            // Example: label "ui:" and task class a.B are logged as "ui:a.B", with no separator
            // added. Only RuntimeException is caught; Errors still propagate.
            ApptimizeLog.errorForced(tag, label == null ? name : label + name, e);
        }
    }
}
