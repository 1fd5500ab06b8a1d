/*
 * Adapts a MainThreadWork to Runnable, so it can be passed to anything that takes a Runnable.
 */
package com.apptimize;

/**
 * Runnable that runs a {@link MainThreadWork}.
 */
class MainThreadTask implements Runnable {
    final MainThreadWork work;

    MainThreadTask(MainThreadWork work) {
        this.work = work;
    }

    @Override
    public void run() {
        work.run();
    }
}
