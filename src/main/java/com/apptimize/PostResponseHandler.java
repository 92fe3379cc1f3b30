/*
 * Deferred task that carries an uploaded event batch and the HTTP connection that sent it. When
 * run, it hands both to the sync controller, which decides what the response means for the batch.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Acknowledges an uploaded batch of events in the event stream.
 */
class PostResponseHandler extends Counters {
    final SyncController controller;
    final List<JSONObject> events;
    final HttpURLConnection response;

    PostResponseHandler(SyncController controller, List<JSONObject> events, HttpURLConnection response) {
        this.controller = controller;
        this.events = events;
        this.response = response;
    }

    @Override
    public void run() {
        // Processing happens on whichever thread runs this task, not when the task is constructed.
        controller.processBatch(events, response);
    }
}
