/*
 * Holds an offline flag and, when run, posts an OfflineModeAction built from this task to the task
 * dispatcher.
 */
package com.apptimize;

final class OfflineModeTask extends Counters {
    final boolean offline;

    OfflineModeTask(boolean offline) {
        this.offline = offline;
    }

    @Override
    public void run() {
        TaskDispatcher.post(new OfflineModeAction(this));
    }
}
