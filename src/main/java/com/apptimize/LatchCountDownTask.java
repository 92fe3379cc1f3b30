/*
 * Counts down its latch once each time it runs, so a thread waiting on that latch learns that the
 * task was reached.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Posted to the looper thread to signal that it runs tasks.
 */
class LatchCountDownTask extends Counters {
    final CountDownLatch latch;

    LatchCountDownTask(SyncController controller, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
