/*
 * Contract for one snapshot of stored events: the events as JSON, their count, a summary, lookups
 * by name, and clear and flush.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Events read from a store at one time.
 */
public interface EventBatch {
    void clear();

    void flush();

    String get(String name);

    List<JSONObject> getEvents();

    int size();

    JSONObject getSummary();
}
