/*
 * Runs after a single image reloads and tells the owner's disk cache to write out its record of
 * completed images.
 */
package com.apptimize;

/**
 * Completion of a single reloaded image: writes the list of completed images.
 */
class ReloadCallback extends Counters {
    final ImageCacheManager owner;

    ReloadCallback(ImageCacheManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.diskCache.flushCompleted();
    }
}
