/*
 * Java-collection view of org.json values, plus a deep equality check. toMap, toList and toJava
 * convert recursively, turning JSON null into null. valuesEqual first normalizes both sides to
 * plain maps, lists and scalars, so a JSONObject and a Map with equal content compare equal, as do
 * 1 and 1.0.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between org.json values and plain Java collections.
 */
final class JsonMaps {
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // opt is used so a lookup never throws; JSON null still comes back as JSONObject.NULL
            // and is mapped by toJava.
            map.put(key, toJava(json.opt(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.opt(i)));
        }
        return list;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Compares two values as JSON values: maps, lists, JSON containers, numbers by value.
     */
    static boolean valuesEqual(Object left, Object right) throws JSONException {
        Object l = normalize(left);
        Object r = normalize(right);
        // Two nulls, including JSON null, give true; a null on only one side gives false.
        if (l == null || r == null) {
            return l == r;
        }
        if (l instanceof Number && r instanceof Number) {
            // Numbers compare as doubles, so Integer 2 equals Double 2.0; two longs above 2^53
            // that differ by one can round to the same double and compare equal.
            return ((Number) l).doubleValue() == ((Number) r).doubleValue();
        }
        if (l instanceof Map && r instanceof Map) {
            Map<?, ?> lm = (Map<?, ?>) l;
            Map<?, ?> rm = (Map<?, ?>) r;
            // The key sets must match exactly before any values are compared, so a map with an
            // extra key fails without any recursion.
            if (!lm.keySet().equals(rm.keySet())) {
                return false;
            }
            for (Map.Entry<?, ?> entry : lm.entrySet()) {
                if (!valuesEqual(entry.getValue(), rm.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (l instanceof List && r instanceof List) {
            List<?> ll = (List<?>) l;
            List<?> rl = (List<?>) r;
            if (ll.size() != rl.size()) {
                return false;
            }
            // Lists compare element by element in order, so [1,2] and [2,1] differ.
            for (int i = 0; i < ll.size(); i++) {
                if (!valuesEqual(ll.get(i), rl.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Anything else, such as strings, booleans or mixed types, falls back to equals, so the
        // String "1" and the Number 1 differ.
        return l.equals(r);
    }

    private static Object normalize(Object value) throws JSONException {
        if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
            return toJava(value);
        }
        if (value instanceof Map) {
            // A plain Map or List is passed through a JSON container, so its nested values get the
            // same conversion as JSON input.
            return toMap(new JSONObject((Map<?, ?>) value));
        }
        if (value instanceof List) {
            return toList(new JSONArray((List<?>) value));
        }
        return value;
    }
}
