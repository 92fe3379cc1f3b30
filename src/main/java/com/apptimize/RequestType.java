package com.apptimize;

/**
 * How an event enters the durable event stream.
 */
enum RequestType {
    /** Queued; written out on the next regular flush. */
    NORMAL,
    /** Queued and written out at once. */
    FLUSH
}
