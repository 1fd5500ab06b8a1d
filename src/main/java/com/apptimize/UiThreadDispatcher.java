/*
 * Runs tasks on the UI thread against the activity that ActivityTracker reports as current. A task
 * runs at once only inside an active dispatch on the calling thread; otherwise it is queued on the
 * tracker. runGuarded and drainQueue save runningThread and dispatching, set them, and restore
 * them in finally, so nested calls unwind to the outer state. runOnActivity posts an
 * ExpectedActivityTask to the current activity, and drainQueue runs that activity's queued tasks
 * only while it is still tracked. The assert and check methods log an error and throw
 * IllegalStateException when their condition fails.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class UiThreadDispatcher {
    /**
     * Set from the simple class name at the end of static initialization.
     */
    final static String TAG;
    private final ActivityTracker activityTracker = new ActivityTracker(this, null);
    /**
     * Backed by the shared ExecutorHolder.executor; postDeferred and enqueue feed it.
     */
    private final EventQueue eventQueue = new EventQueue(ExecutorHolder.executor);
    /**
     * Thread running the active guarded dispatch, or null; processEvent and assertOnUiThread
     * compare it with the current thread.
     */
    Thread runningThread = null;
    /**
     * True inside runGuarded or drainQueue; nested calls restore the outer value on exit.
     */
    private boolean dispatching = false;
    /**
     * Activity the current drain works on; saved and restored around each drain.
     */
    private Activity currentActivity = null;

    public void onResume(Activity activity) {
        // The tracker is updated first so runOnActivity posts to the newly resumed activity.
        activityTracker.onResume(activity);
        runOnActivity();
    }
    public void onPause(Activity activity) {
        // Pausing only updates the tracker and starts no drain.
        activityTracker.onPause(activity);
    }

    public void postSafely(final View view, final AsyncTask task) {
        // On the main thread the task runs synchronously under runGuarded; if
        // ViewTracker.debugFlag is nonzero it is also posted to the view afterwards.
        if (DeviceUtils.isOnMainThread()) {
            try {
                runGuarded(task);
                if (ViewTracker.debugFlag == 0) return;
            } catch (IllegalStateException e) {
                throw e;
            }
        }
        try {
            view.post(wrapRunnable(task));
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    public void post(View view, AsyncTask task) {
        // Always posts, even from the main thread, wrapped in a DispatchRequestTask.
        view.post(wrapRunnable(task));
    }

    private AsyncTask wrapRunnable(AsyncTask task) {
        return new DispatchRequestTask(this, task);
    }

    /**
     * Synchronized on the dispatcher, so one thread dispatches at a time, while reentrant monitors
     * let the same thread nest calls; saving the old values lets a nested call restore the outer
     * state.
     */
    public synchronized void runGuarded(AsyncTask task) {
        final Thread oldThread = runningThread;
        runningThread = Thread.currentThread();

        final boolean oldDispatch = dispatching;
        dispatching = true;

        try {
            ThreadUtil.runTagged(TAG, task);
        } finally {
            runningThread = oldThread;
            dispatching = oldDispatch;
        }
    }

    public void postDeferred(AsyncTask task) {
        enqueue(new DispatchRequestTask(this, task));
    }

    public void dispatch(AsyncTask task) {
        // Runs immediately on the calling thread, wrapped in DispatchTask and guarded by
        // runGuarded.
        runGuarded(new DispatchTask(this, task));
    }

    public void processEvent(QueuedActivityTask task) {
        try {
            // Immediate execution needs both an active dispatch and the same thread; a call from
            // another thread during a dispatch is queued instead.
            if (dispatching) {
                try {
                    if (runningThread == Thread.currentThread()) {
                        try {
                            try {
                                if (DebugHooks.hook != null) {
                                    DebugHooks.hook.beforeTask(task);
                                }

                                task.execute(activityTracker.getActivity());
                            } finally {
                                if (DebugHooks.hook != null) {
                                    DebugHooks.hook.afterTask();
                                }
                            }
                            // With a nonzero debug flag the task is also queued after running.
                            if (ViewTracker.debugFlag == 0) return;
                        } catch (IllegalStateException e) {
                            throw e;
                        }
                    }
                } catch (IllegalStateException e) {
                    throw e;
                }
            }
            // Queued on the tracker, then a drain is requested for the current activity.
            activityTracker.addTask(task);
            runOnActivity();
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    private void runOnActivity() {
        final Activity activity = activityTracker.getActivity();

        try {
            // With no tracked activity the task stays queued, and the next onResume requests a
            // drain.
            if (activity == null) {
                ApptimizeLog.warning(TAG, messages[2]);
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        // The task carries this activity so the drain can confirm it is still the tracked one.
        activity.runOnUiThread(new ExpectedActivityTask(this, activity));
    }

    // runs the queued tasks of the given activity while it is still the tracked one
    private synchronized void drainQueue(final Activity activity) {
        // Read once; a nonzero value limits each drain to one task.
        int mode = ViewTracker.debugFlag;
        try {
            // Reference comparison; if the tracker changed activity after the post, this drain
            // does nothing beyond a debug log.
            if (activityTracker.getActivity() != activity) {
                 ApptimizeLog.debug(TAG, messages[7]);
                return;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        final Thread oldThread = runningThread;
        runningThread = Thread.currentThread();

        final boolean oldDispatch = dispatching;
        dispatching = true;

        final Activity oldActivity = currentActivity;
        currentActivity = activity;

        try {
            // nextTask is called after every run, so tasks queued during a run are taken in the
            // same drain.
            QueuedActivityTask task = activityTracker.nextTask(activity);
            while (task != null) {
                ThreadUtil.runTagged(TAG, new ActivityTaskRunner(this, task, activity));
                task = activityTracker.nextTask(activity);

                if (mode != 0) break;
            }
        } finally {
            runningThread = oldThread;
            dispatching = oldDispatch;
            currentActivity = oldActivity;
        }
    }

    public void enqueue(AsyncTask task) {
        eventQueue.add(task);
    }

    public void assertOnUiThread() {
        try {
            // When DebugFlags.enabled is false the check passes on any thread.
            if (!DebugFlags.enabled) {
                return;
            }

            try {
                // Passes only inside runGuarded or drainQueue on this same thread.
                if (runningThread == Thread.currentThread()) {
                    return;
                }
            } catch (IllegalStateException e) {
                throw e;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            // Logs one message and throws with a separate one.
            ApptimizeLog.errorForced(TAG, messages[4]);
            throw new IllegalStateException(
                    messages[3]);
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    public void checkActivity(Activity activity) {
        try {
            // Reference comparison with the tracked activity; any other activity, or null when one
            // is tracked, throws.
            if (activityTracker.getActivity() == activity) return;
        } catch (IllegalStateException e) {
            throw e;
        }

        ApptimizeLog.errorForced(TAG, messages[1]);
        throw new IllegalStateException(
                messages[0]);
    }

    public void assertRunning() {
        try {
            // The thread check depends on DebugFlags, but the dispatching check below applies even
            // when debugging is off.
            assertOnUiThread();
            if (dispatching) return;
        } catch (IllegalStateException e) {
            throw e;
        }

        ApptimizeLog.errorForced(TAG, messages[6]);
        throw new IllegalStateException(
                messages[5]);
    }

    /**
     * Static entry point that gives code outside this class access to the private drainQueue.
     */
    static void accessDrainQueue(UiThreadDispatcher dispatcher, Activity activity) {
        dispatcher.drainQueue(activity);
    }

    /**
     * Eight entries; error paths pair a logged text with a separate exception text, and slots 2
     * and 7 are used for the warning and debug logs.
     */
    private static final String[] messages;

    static {
        // decodes the message table
        String[] strings0 = new String[8];
        String[] strings1 = strings0;
        int index = 0;
        String string = "";
        // Each pass XORs the current string with a key that repeats every five characters.
        // Rotation -1 writes slot 0 and rotations 0 to 6 write slots 1 to 7, with rotation 6
        // leaving the loop after the eighth pass.
        int rotation = -1;
        decode:
        while (true) {
            char[] array0 = string.toCharArray();
            for (int i = 0, length1 = array0.length; i < length1; i++) {
                int key;
                // The key depends on position modulo 5; for example, position 8 uses case 3, key
                // 39.
                switch (i % 5) {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 39;
                        break;
                    default:
                        key = 46;
                        break;
                }
                array0[i] = (char) (array0[i] ^ key);
            }
            string = new String(array0).intern();
            switch (rotation) {
                case 0:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 2;
                    string = "";
                    rotation = 1;
                    break;
                case 1:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 3;
                    string = "";
                    rotation = 2;
                    break;
                case 2:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 4;
                    string = "";
                    rotation = 3;
                    break;
                case 3:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 5;
                    string = "";
                    rotation = 4;
                    break;
                case 4:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 6;
                    string = "";
                    rotation = 5;
                    break;
                case 5:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 7;
                    string = "";
                    rotation = 6;
                    break;
                case 6:
                    strings1[index] = string;
                    break decode;
                default:
                    strings1[index] = string;
                    strings1 = strings0;
                    index = 1;
                    string = "";
                    rotation = 0;
                    break;
            }
        }
        messages = strings0;
        TAG = UiThreadDispatcher.class.getSimpleName();
    }
}
