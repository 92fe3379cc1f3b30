/*
 * Creates Rule instances; both factory methods share one map builder and differ only in whether an
 * identifier is passed.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the binding rule that describes a tracked activity, screen or object: its kind, its
 * class, the class of its activity and its position.
 */
final class RuleFactory {
    // names of the rule's pairs (string table entries, kept empty)
    private static final String[] NAMES = {"", "", "", ""};

    static Rule create(String kind, Class<?> type, Class<?> parent) {
        return new Rule(values(kind, type, parent, null));
    }

    static Rule createForObject(String kind, Class<?> type, Class<?> parent, Integer identifier) {
        return new Rule(values(kind, type, parent, identifier));
    }

    private static Map<String, Object> values(String kind, Class<?> type, Class<?> parent, Integer identifier) {
        // LinkedHashMap keeps the pairs in the order they are put below.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put(NAMES[0], kind);
        values.put(NAMES[1], type.getName());
        // A null parent or identifier leaves its pair out instead of storing null, so create(kind,
        // type, null) yields two pairs. type must be non-null.
        if (parent != null) {
            values.put(NAMES[2], parent.getName());
        }
        if (identifier != null) {
            values.put(NAMES[3], identifier);
        }
        return values;
    }
}
