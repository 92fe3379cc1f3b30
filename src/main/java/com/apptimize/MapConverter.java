/*
 * Static helpers for maps and argument lists: one converts a map's values to a wanted type, the
 * other counts the values that are not null.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public final class MapConverter {
    /**
     * Returns a copy of the map with each value given as the requested type. A value
     * that is already of that type is kept; for String, any other value is given by
     * its string form. Null values stay null; values that cannot be converted are left out.
     */
    public static <T> Map<String, T> convertValues(Map<String, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Example with type String: {a: 1, b: "x", c: null} gives {a: "1", b: "x", c: null}.
            // With type Integer, b is dropped and a and c are kept. type.cast(null) returns null,
            // so null values pass through unchanged.
            if (value == null || type.isInstance(value)) {
                result.put(entry.getKey(), type.cast(value));
            } else if (type == String.class) {
                result.put(entry.getKey(), type.cast(value.toString()));
            }
        }
        return result;
    }

    /**
     * Returns how many of the given values are not null.
     */
    public static int countNonNull(Object... values) {
        // Example: countNonNull(1, null, "x") is 2, and a call with no arguments is 0.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
