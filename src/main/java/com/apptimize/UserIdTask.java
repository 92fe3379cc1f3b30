/*
 * Holds a controller and an id captured at construction. When run, it passes the id to
 * controller.updateUserId on whatever thread runs the task.
 */
package com.apptimize;

/**
 * Applies a change of the customer user id to the event stream.
 */
class UserIdTask extends Counters {
    final SyncController controller;
    final String userId;

    UserIdTask(SyncController controller, String userId) {
        this.controller = controller;
        this.userId = userId;
    }

    @Override
    public void run() {
        controller.updateUserId(userId);
    }
}
