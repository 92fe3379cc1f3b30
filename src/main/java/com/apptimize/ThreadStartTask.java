/*
 * Records the running thread's id in the dispatcher, marks the dispatcher running, releases the
 * latch and then enters the dispatcher's loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends Counters {
    final CountDownLatch threadConditionLatch;
    final TaskDispatcher dispatcher;

    ThreadStartTask(TaskDispatcher dispatcher, CountDownLatch threadConditionLatch) {
        this.dispatcher = dispatcher;
        this.threadConditionLatch = threadConditionLatch;
    }

    @Override
    public void run() {
        dispatcher.threadId = Thread.currentThread().getId();
        dispatcher.running = true;
        // Counting down only after both fields are written means a thread returning from await on
        // this latch already sees the id and the running flag.
        threadConditionLatch.countDown();
        dispatcher.runLoop();
    }

}
