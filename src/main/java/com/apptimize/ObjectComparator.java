/*
 * Holds an object as an unmodifiable map of strings and scores how well another object matches it
 * as a pattern.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An object given as name/value pairs, compared with another one as a pattern.
 */
public class ObjectComparator {
    private final Map<String, String> values;

    public ObjectComparator(Map<String, ?> values) {
        Map<String, String> copy = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Values are stored in their toString form and null stays null, so {n: 5} and {n: "5"}
            // compare equal.
            copy.put(entry.getKey(), value == null ? null : value.toString());
        }
        this.values = Collections.unmodifiableMap(copy);
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Compares this object, as a pattern, with another. Returns -1 when some pair of
     * this object is missing from the other or differs there; otherwise the number of
     * pairs the other object has beyond this one (0 for an exact match).
     */
    public int compare(ObjectComparator other, CompareOptions options) {
        // Examples with this = {a: "1"}: other {a: "1", b: "2"} gives 1, {a: "1"} gives 0, and {a:
        // "2"} or {} gives -1. A null value in this matches only a present key that also holds
        // null.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!other.values.containsKey(entry.getKey())) {
                return -1;
            }
            String mine = entry.getValue();
            String theirs = other.values.get(entry.getKey());
            if (mine == null ? theirs != null : !mine.equals(theirs)) {
                return -1;
            }
        }
        // Once every pair has matched, the other object has at least as many keys, so the result
        // is 0 or more.
        return other.values.size() - values.size();
    }
}
