/*
 * Builds a Variant from a VariantKey alone and can store it in a map of aggregates keyed by
 * variant id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Map;

/**
 * Makes a fresh aggregate for a variant known only by its key.
 */
public final class VariantLoader {
    public static Variant load(final VariantKey key) {
        if (key == null) {
            // A null key gives null, and apply then leaves the map unchanged.
            return null;
        }
        // The Result carries only the test id, variant id and name; its other fields are null, -1
        // or 0, and its entry list is empty. fromResult stamps the start and end with the current
        // time.
        return Variant.fromResult(new Result(key.testId, null, key.variantId, key.name, -1, null, null, null, 0, 0,
                new ArrayList<ModelEntry>()));
    }

    /**
     * Replaces the aggregate of the key's variant by a fresh one.
     */
    public static void apply(final VariantKey key, final Map<Long, Variant> variants) {
        final Variant variant = load(key);
        if (variant != null) {
            // The map is keyed by variant id, so any earlier aggregate for that variant, along
            // with its start time, is replaced.
            variants.put(key.variantId, variant);
        }
    }
}
