/*
 * Base for type descriptors: it stores a type name and the value class, and writes the name into a
 * fresh JSON object under a key the caller picks, which subclasses then extend.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type descriptor: a type name and the Java class of its values. Its JSON form
 * holds the type name under the given key; subclasses add what their type contains.
 */
public abstract class Attribute<T> {
    // Opaque flag read by loops in subclasses. It stays 0.
    public static int flag;

    private final String typeName;
    private final Class<T> type;

    protected Attribute(String typeName, Class<T> type) {
        this.typeName = typeName;
        this.type = type;
    }

    /**
     * Returns a new object on each call; only the type name is written, not the class.
     */
    protected JSONObject toJson(String key) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(key, typeName);
        return json;
    }
}
