/*
 * Callback for list fetches: a result is stored in the owning cache before its listener is told,
 * and a missing result is only logged.
 */
package com.apptimize;

import java.util.Set;

/**
 * Takes the fetched lists into the cache and tells its listener.
 */
class FetchHandler {
    final PersistentStringSetCache owner;

    FetchHandler(PersistentStringSetCache owner) {
        this.owner = owner;
    }

    void onResult(String url, Set<String> values) {
        owner.put(url, values);
        CacheListener listener;
        // Reads the listener under the owner's lock and calls it after the lock is released.
        synchronized (owner) {
            listener = owner.listener;
        }
        if (listener != null) {
            listener.onCacheChanged();
        }
    }

    void onNoResult(String url) {
        Logger.info(PersistentStringSetCache.TAG, url);
    }
}
