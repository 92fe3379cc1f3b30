package com.apptimize;

/**
 * Applies a change of the customer user id to the event stream.
 */
class UserIdTask extends Counters {
    final SyncController controller;
    final String revision;

    UserIdTask(SyncController controller, String revision) {
        this.controller = controller;
        this.revision = revision;
    }

    @Override
    public void run() {
        controller.updateRevision(revision);
    }
}
