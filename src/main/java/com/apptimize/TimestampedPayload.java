/*
 * Immutable pair of a Date and a string, both set in the constructor and returned as held by the
 * getters.
 */
package com.apptimize;

import java.util.Date;

/**
 * Cached text with the time it was written.
 */
public class TimestampedPayload {
    private final Date timestamp;
    private final String data;

    public TimestampedPayload(Date timestamp, String data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getData() {
        return data;
    }
}
