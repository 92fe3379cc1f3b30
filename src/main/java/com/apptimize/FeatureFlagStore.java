/*
 * Holds the flag map under the instance lock; readers get an unmodifiable snapshot, which update
 * replaces whole.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Current feature flag values by name.
 */
public class FeatureFlagStore {

    private Map<String, Boolean> flags = Collections.emptyMap();

    public synchronized Map<String, Boolean> getFlags() {
        return flags;
    }

    /**
     * Replaces the flags.
     * @return true if they differ from the previous ones
     */
    public synchronized boolean update(Map<String, Boolean> newFlags) {
        // Because of the copy, later changes to newFlags do not leak in; for example, updating
        // twice with the same {a=true} from empty returns true and then false.
        Map<String, Boolean> copy = Collections.unmodifiableMap(new HashMap<>(newFlags));
        boolean changed = !copy.equals(flags);
        flags = copy;
        return changed;
    }
}
