/*
 * Holds a task with its TaskDispatcher and a notified flag that starts as false.
 */
package com.apptimize;

class SyncCall {
    Counters task;
    boolean notified;

    final TaskDispatcher dispatcher;

    SyncCall(TaskDispatcher dispatcher, Counters task) {
        this.dispatcher = dispatcher;
        this.notified = false;
        this.task = task;
    }
}
