/*
 * When run, hands a new EnableTask to the task dispatcher's thread.
 */
package com.apptimize;

final class EnableRequestTask extends Counters {
    @Override
    public void run() {
        TaskDispatcher.runOnThread(new EnableTask(this));
    }
}
