package com.apptimize;

class OwnedListener {
    Counters counters;
    boolean notified;

    final TaskDispatcher dispatcher;

    OwnedListener(TaskDispatcher dispatcher, Counters counters) {
        this.dispatcher = dispatcher;
        this.notified = false;
        this.counters = counters;
    }
}
