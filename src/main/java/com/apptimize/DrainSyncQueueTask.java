/*
 * Runnable wrapper that makes a task dispatcher drain its sync queue whenever the task is run.
 */
package com.apptimize;

class DrainSyncQueueTask extends Counters {
    final TaskDispatcher dispatcher;

    DrainSyncQueueTask(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainSyncQueue();
    }

}
