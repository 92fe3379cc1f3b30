package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's history of scoped records (e.g. past sessions), oldest first, at most a given number.
 */
public class ScopeStore {
    private final int capacity;
    private final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();

    public ScopeStore(final int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(final Map<String, Object> record) {
        history.add(Collections.unmodifiableMap(new HashMap<String, Object>(record)));
        while (history.size() > capacity) {
            history.remove(0);
        }
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return new ArrayList<Map<String, Object>>(history);
    }
}
