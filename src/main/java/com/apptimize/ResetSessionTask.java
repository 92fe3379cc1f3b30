package com.apptimize;

/**
 * Restores the position of the event stream from the stored events.
 */
class ResetSessionTask extends Counters {
    final SyncController controller;

    ResetSessionTask(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.loadState();
    }
}
