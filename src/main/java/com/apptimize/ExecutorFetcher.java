/*
 * Creates a new thread pool on each call, sized to the processor count plus one.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorFetcher extends Fetcher<ThreadPoolExecutor>
{
    @Override
    public ThreadPoolExecutor fetch()
    {
        int numCores = Runtime.getRuntime().availableProcessors();
        // Core and maximum sizes are equal, for example 5 threads on 4 cores. Extra tasks wait in
        // the unbounded queue rather than starting more threads.
        ThreadPoolExecutor result =
            new ThreadPoolExecutor(numCores + 1, numCores + 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Idle core threads exit after 60 seconds, so an idle pool shrinks to zero threads.
        result.allowCoreThreadTimeOut(true);

        return result;
    }
}
