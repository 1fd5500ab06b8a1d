/*
 * Counts down a latch while holding the controller's lock, so the count-down cannot interleave
 * with other code synchronized on that same lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Task for providing synchronized context for latch count down.
 *
 */
class LatchCountDownTask extends AsyncTask {
    final ServiceController controller;
    final CountDownLatch latch;

    LatchCountDownTask(ServiceController controller, CountDownLatch latch) {
        this.controller = controller;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (controller.lock) {
            latch.countDown();
        }
    }
}
