package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the event executor at the start of a batch sync: makes sure the looper thread is up,
 * then holds the executor (and so the processing of new events) until the sync ends.
 */
class BeginSyncTask extends Counters {
    final SyncController controller;
    final CountDownLatch latch;

    BeginSyncTask(SyncController controller, CountDownLatch latch) {
        this.controller = controller;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Runs before the wait, so the handler exists even while this task holds the executor.
        controller.ensureHandler();
        try {
            // The executor stays blocked until the latch reaches zero, so whoever ends the sync
            // must count it down.
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the task returns, which frees the executor
            // before the sync ends.
            Thread.currentThread().interrupt();
        }
    }
}
