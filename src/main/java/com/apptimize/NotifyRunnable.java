/*
 * Completion step for an image request: takes that request's callback list out of the owner's
 * table by id, then runs each callback in order.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs the completion callbacks of one image request.
 */
class NotifyRunnable extends Counters {
    final ImageCacheManager owner;
    final int requestId;

    NotifyRunnable(ImageCacheManager owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // Removing the list before running it means a second run for the same id finds nothing, so
        // no callback runs twice.
        List<Counters> callbacks = owner.callbacksById.remove(requestId);
        if (callbacks != null) {
            for (Counters callback : callbacks) {
                callback.run();
            }
        }
    }
}
