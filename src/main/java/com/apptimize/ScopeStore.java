/*
 * Holds a list of history maps behind a lock and hands out copies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's history of scoped records (e.g. past sessions), oldest first, that conditions look back on.
 */
public class ScopeStore {
    private final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();

    public ScopeStore(final int capacity) {
    }

    public synchronized List<Map<String, Object>> getHistory() {
        // A shallow copy: callers can iterate it freely, but the maps inside are shared.
        return new ArrayList<Map<String, Object>>(history);
    }
}
