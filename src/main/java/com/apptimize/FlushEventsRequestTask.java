/*
 * Runnable that hands a FlushEventsTask to the SDK thread dispatcher.
 */
package com.apptimize;

final class FlushEventsRequestTask extends Counters {
    @Override
    public void run() {
        TaskDispatcher.runOnThread(new FlushEventsTask(this));
    }
}
