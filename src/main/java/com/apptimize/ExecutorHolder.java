package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The SDK's shared background executors.
 */
final class ExecutorHolder {
    /** Pool for background work. */
    static final ThreadPoolExecutor executor = new ExecutorFetcher().fetch();

    /** Runs callbacks one after another, in the order they were posted, off the caller's thread. */
    static final Executor CALLBACK = new EventQueue(executor);
}
