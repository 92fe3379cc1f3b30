/*
 * Interface for a store write transaction: add events, commit to keep them, close to end.
 */
package com.apptimize;

import java.util.List;

/**
 * A write transaction on a store: addEvents, then commit() to keep them, close() to end it.
 */
public interface StoreTransaction {
    void addEvents(List<BaseEvent> events);

    void commit();

    void close();
}
