/*
 * Records which activity is resumed and routes queued tasks to it. addTask files a task under the
 * resumed activity, or in a shared unbound queue while none is resumed. nextTask hands out the
 * asking activity's own tasks first, then unbound ones. All methods lock the tracker, so the
 * resumed activity and the queues stay consistent across threads.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

/**
 * Keeps the resumed activity and a queue of tasks for each activity.
 * A task added while no activity is resumed waits for the next one.
 */
class ActivityTracker {
    private Activity activity = null;
    /**
     * Weak keys let an activity that is no longer referenced elsewhere, and its queue, be
     * collected without any explicit removal.
     */
    private final Map<Activity, Queue<QueuedActivityTask>> tasks = new WeakHashMap<>();
    private final Queue<QueuedActivityTask> unbound = new ArrayDeque<>();

    ActivityTracker(UiThreadDispatcher dispatcher, EmptyHolder marker) {
    }

    synchronized void onResume(Activity activity) {
        this.activity = activity;
    }

    synchronized void onPause(Activity activity) {
        // The field is cleared only when the resumed activity itself pauses. If A resumes, then B
        // resumes, then A pauses, B stays current.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    synchronized Activity getActivity() {
        return activity;
    }

    synchronized void addTask(QueuedActivityTask task) {
        if (activity == null) {
            unbound.add(task);
            return;
        }
        Queue<QueuedActivityTask> queue = tasks.get(activity);
        if (queue == null) {
            queue = new ArrayDeque<>();
            tasks.put(activity, queue);
        }
        queue.add(task);
    }

    synchronized QueuedActivityTask nextTask(Activity activity) {
        Queue<QueuedActivityTask> queue = tasks.get(activity);
        if (queue != null && !queue.isEmpty()) {
            return queue.poll();
        }
        // Unbound tasks go to whichever activity asks first, in FIFO order. The method returns
        // null when both queues are empty.
        return unbound.poll();
    }
}
