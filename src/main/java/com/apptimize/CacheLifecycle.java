/*
 * Contract for a cache that reports its size and follows resume, pause and stop.
 */
package com.apptimize;

public interface CacheLifecycle {
    long getSize();

    void onResume();

    void onPause();

    void onStop();
}
