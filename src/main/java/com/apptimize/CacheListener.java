/*
 * One no-argument callback, so implementers get no detail of what changed.
 */
package com.apptimize;

/**
 * Hears when the cached string sets change.
 */
public interface CacheListener {
    void onCacheChanged();
}
