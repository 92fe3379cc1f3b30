/*
 * Holds a variant id and, when run, hands a TrackVariantTask for it to the task dispatcher's
 * thread.
 */
package com.apptimize;

final class TrackVariantRequestTask extends Counters {
    final Long variantId;

    TrackVariantRequestTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        TaskDispatcher.runOnThread(new TrackVariantTask(this));
    }
}
