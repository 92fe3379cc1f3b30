/*
 * Immutable pair of downloader timeouts, in milliseconds.
 */
package com.apptimize;

/**
 * Settings of the image downloader.
 */
public class Options {
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public Options() {
        // The default is 15000 ms each, that is 15 seconds to connect and 15 seconds to read.
        this(15000, 15000);
    }

    public Options(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }
}
