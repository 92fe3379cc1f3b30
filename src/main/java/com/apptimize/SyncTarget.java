/*
 * Interface for the sequencer of the durable analytics event stream: stopping, sync brackets, user
 * id, enqueuing events and posting batches.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Sequencer of the durable analytics event stream.
 */
interface SyncTarget {
    void stop();

    boolean isStopped();

    void beginSync();

    void endSync();

    void postUserId(String userId);

    void enqueue(EventBuilder<?, ?> builder, RequestType type);

    void postBatch(List<JSONObject> events, HttpURLConnection response);
}
