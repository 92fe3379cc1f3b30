/*
 * Task holding an event builder and a request type; each run hands both to the controller's
 * processRequest, on whatever thread executes it.
 */
package com.apptimize;

/**
 * Stamps an event and adds it to the event stream.
 */
class EventEnqueueTask extends Counters {
    final SyncController controller;
    final EventBuilder<?, ?> builder;
    final RequestType type;

    EventEnqueueTask(SyncController controller, EventBuilder<?, ?> builder, RequestType type) {
        this.controller = controller;
        this.builder = builder;
        this.type = type;
    }

    @Override
    public void run() {
        controller.processRequest(builder, type);
    }
}
