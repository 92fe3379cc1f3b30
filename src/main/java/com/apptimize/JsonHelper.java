/*
 * Recursive two-way conversion between org.json types and Java collections. Reading walks a
 * JSONObject or JSONArray, turning nested objects into HashMaps, arrays into ArrayLists and JSON
 * null into Java null. Writing goes the other way through wrap, turning maps, lists and other
 * collections back into JSON containers and Java null into JSONObject.NULL.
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
 * Converts between org.json values and plain maps and lists.
 */
public final class JsonHelper {
    /**
     * Same result as toMap, returned under the raw Map type.
     */
    public static Map fromJson(final JSONObject json) throws JSONException {
        return toMap(json);
    }

    public static List fromJson(final JSONArray json) throws JSONException {
        final List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(convert(json.get(i)));
        }
        return list;
    }

    public static Map<String, Object> toMap(final JSONObject json) throws JSONException {
        final Map<String, Object> map = new HashMap<String, Object>();
        // A HashMap does not keep the JSON key order.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // Keys come from the object itself, so get finds a value for each one.
            map.put(key, convert(json.get(key)));
        }
        return map;
    }

    /**
     * Turns a JSON value into a plain value: objects into maps, arrays into lists, JSON null into null.
     */
    public static Object convert(final Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return fromJson((JSONArray) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    public static JSONObject toJson(final Map<?, ?> map) throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned into strings with String.valueOf, so a null key becomes "null", and
            // two keys with the same string form collide, the later one winning.
            json.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
        }
        return json;
    }

    public static JSONArray toJson(final List<?> list) throws JSONException {
        final JSONArray json = new JSONArray();
        for (Object value : list) {
            json.put(wrap(value));
        }
        return json;
    }

    private static Object wrap(final Object value) throws JSONException {
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return toJson((List<?>) value);
        }
        // A collection that is not a list, such as a set, is first copied into a list in its own
        // iteration order.
        if (value instanceof java.util.Collection) {
            return toJson(new ArrayList<Object>((java.util.Collection<?>) value));
        }
        // Java null becomes JSONObject.NULL so the key or slot is kept; numbers, strings and
        // booleans pass through unchanged.
        if (value == null) {
            return JSONObject.NULL;
        }
        return value;
    }
}
