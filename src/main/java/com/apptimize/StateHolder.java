/*
 * Keeps the current ExperimentState in memory and loads it lazily from the provider's config on
 * the first getState. After setState, clear or a load, the stored copy is never read again.
 * setState writes through at once, but clear only changes memory until commit runs. Every instance
 * method is synchronized on the holder, so a load and a write never overlap.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current ExperimentState in memory and in its store.
 * setState/push store it at once; clear() drops it in memory, commit() writes the current one.
 */
public class StateHolder {
    private static final String TAG = StateHolder.class.getSimpleName();
    /**
     * The single key that the serialized state is stored under.
     */
    private static final String[] KEYS = {""};

    private final ConfigProvider provider;
    private final ExecutionContext config;
    private ExperimentState current;
    /**
     * Tells "not read yet" apart from "read and absent", so a null state is not read from the
     * store again on each call.
     */
    private boolean loaded;

    public StateHolder(final ConfigProvider provider, final ExecutionContext config, final boolean preview) {
        this.provider = provider;
        this.config = config;
    }

    public synchronized ExperimentState getState() {
        if (!loaded) {
            // The first call pays for parsing; a state that is missing or unreadable loads as
            // null.
            current = read(provider.getConfig(), config);
            loaded = true;
        }
        return current;
    }

    public synchronized void setState(final ExperimentState state) {
        current = state;
        loaded = true;
        commit();
    }

    public synchronized void clear() {
        current = null;
        // Setting loaded here makes getState return null instead of reading the old stored state
        // back before commit overwrites it.
        loaded = true;
    }

    public synchronized void commit() {
        try {
            // After clear(), current is null, so null is what gets written.
            provider.getConfig().putValue(KEYS[0], current == null ? null : current.getValues().toString());
        } catch (JSONException e) {
            // The failure is only logged; commit does not rethrow.
            Log.error(TAG, e.getMessage(), e);
        }
    }

    static ExperimentState read(final SessionHost host, final ExecutionContext config) {
        final String stored = host.getValue(KEYS[0]);
        // Nothing stored yet, as on a first run.
        if (stored == null) {
            return null;
        }
        try {
            final ExperimentState state = ExperimentState.fromJson(new JSONObject(stored), config);
            // a state whose model can't be read back is no state: the start goes on without it
            return state.getModel() == null ? null : state;
        } catch (JSONException e) {
            // Stored text that is not valid JSON, or that fromJson rejects, counts as no state.
            Log.error(TAG, e.getMessage(), e);
            return null;
        }
    }
}
