/*
 * All state lives in static fields, so a single hook and slot count serve the whole process.
 */
package com.apptimize;

/**
 * Debug hooks: names tasks, traces messages, and calls an optional hook around each task
 * that the UI-thread dispatcher runs.
 */
class DebugHooks {
    static final String TAG = DebugHooks.class.getSimpleName();

    static int slotCount;

    /** Called before and after each dispatched task; null when no hook is installed. */
    static volatile TaskHook hook;

    interface TaskHook {
        void beforeTask(Object task);

        void afterTask();
    }

    static String nameOf(AsyncTask task) {
        // Names a task by its class, so two tasks of the same class share a name.
        return task.getClass().getName();
    }

    static void trace(String message) {
        // Logs only at verbose level, under this class's tag.
        ApptimizeLog.verbose(TAG, message);
    }
}
