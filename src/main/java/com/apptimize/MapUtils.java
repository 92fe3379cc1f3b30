/*
 * Compares two maps when either of them may be null.
 */
package com.apptimize;

import java.util.Map;

public final class MapUtils {
    /**
     * Null-safe equality of two maps: same keys, and equal values under each key.
     */
    public static boolean equal(Map<?, ?> a, Map<?, ?> b) {
        // Also covers two nulls: equal(null, null) is true, while equal(null, emptyMap) is false.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
}
