/*
 * Task whose run calls controller.loadState once; it holds no other state.
 */
package com.apptimize;

/**
 * Restores the position of the event stream from the stored events.
 */
class LoadStateTask extends Counters {
    final SyncController controller;

    LoadStateTask(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.loadState();
    }
}
