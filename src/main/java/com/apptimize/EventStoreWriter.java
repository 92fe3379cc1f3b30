/*
 * Wraps a store transaction that the constructor opens. addEvents, commit and close only forward
 * to that transaction, while acknowledge and size work on the store directly, outside it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Write transaction on the persistent event store that also acknowledges uploaded events.
 */
class EventStoreWriter implements StoreTransaction {
    private final DataStore store;
    private final StoreTransaction transaction;

    EventStoreWriter(DataStore store) {
        this.store = store;
        this.transaction = store.begin();
    }

    /**
     * Acknowledges events that were uploaded: the stored events up to the last of them
     * (the store keeps them oldest first) leave the store.
     */
    void acknowledge(List<JSONObject> events) {
        // Events are matched by their JSON text, so a stored event counts as sent only if it turns
        // into exactly the same string, key order included.
        Set<String> sent = new HashSet<String>();
        for (JSONObject event : events) {
            sent.add(event.toString());
        }
        List<JSONObject> stored = new ArrayList<JSONObject>();
        List<Long> ids = store.readIds(stored);
        // -1 means no match; if none of the stored events was sent, nothing is deleted.
        long lastId = -1;
        for (int i = 0; i < stored.size(); i++) {
            // The loop keeps the id of the last match in stored order; for example, stored ids 10,
            // 11 and 12 with only 11 matched give deleteUpTo(11), which covers 10 as well.
            if (sent.contains(stored.get(i).toString())) {
                lastId = ids.get(i);
            }
        }
        if (lastId >= 0) {
            store.deleteUpTo(lastId);
        }
    }

    /** Number of events still stored (not uploaded). */
    int size() {
        return store.countEvents();
    }

    @Override
    public void addEvents(List<BaseEvent> events) {
        transaction.addEvents(events);
    }

    @Override
    public void commit() {
        transaction.commit();
    }

    @Override
    public void close() {
        transaction.close();
    }
}
