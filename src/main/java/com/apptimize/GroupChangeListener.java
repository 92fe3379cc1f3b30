/*
 * Ties cache changes to the experiment manager: each change notification asks the manager to
 * schedule an update.
 */
package com.apptimize;

/**
 * When the cached group lists change, has the manager evaluate its targeting again.
 */
class GroupChangeListener implements CacheListener {

    private static final String TAG = GroupChangeListener.class.getSimpleName();

    private final ExperimentManager manager;

    GroupChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCacheChanged() {
        // The tag passed along names this listener as the cause of the update.
        manager.scheduleUpdate(TAG);
    }
}
