/*
 * When a model is accepted, the owning cache refreshes and then flushes before the callback runs.
 * When a model is rejected, only the callback runs.
 */
package com.apptimize;

/**
 * Brings the cached string sets up to date before a model is applied.
 */
class CacheSettingsSource implements SettingsSource {
    final PersistentStringSetCache owner;

    CacheSettingsSource(PersistentStringSetCache owner, AccessTag tag) {
        this.owner = owner;
    }

    @Override
    public void onAccepted(BaseModel model, Counters callback) {
        owner.refresh();
        owner.flush();
        callback.run();
    }

    @Override
    public void onRejected(BaseModel model, Counters callback) {
        callback.run();
    }
}
