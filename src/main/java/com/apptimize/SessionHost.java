/*
 * Declares a session's key-value access, event batch, transactions and flushing.
 */
package com.apptimize;

public interface SessionHost {

    EventBatch getEventBatch();

    StoreTransaction getTransaction();

    void flush();

    SessionHost open();

    StoreTransaction begin();

    String getValue(String name);

    void putValue(String name, String value);
}
