/*
 * An EventBatch that holds nothing. clear and flush do nothing, get and getSummary return null,
 * size is zero, and getEvents returns a new empty list on each call.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyEventBatch implements EventBatch {
    final DataStore store;

    public EmptyEventBatch(DataStore store) {
        this.store = store;
    }

    @Override
    public void clear() {
    }

    @Override
    public void flush() {
    }

    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public List<JSONObject> getEvents() {
        return new ArrayList<>();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public JSONObject getSummary() {
        return null;
    }
}
