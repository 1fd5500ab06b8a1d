/*
 * Owns one single-threaded scheduled executor per instance and hands out DelayTimers bound to it,
 * so this scheduler's timed tasks run one after another.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the SDK's timers; their tasks run on one timer thread.
 */
class TaskScheduler {
    static final String TAG = TaskScheduler.class.getSimpleName();

    final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, TAG);
            // A daemon thread, so a pending timer does not keep the process's JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    DelayTimer newTimer(AsyncTask task) {
        return new DelayTimer(this, task);
    }
}
