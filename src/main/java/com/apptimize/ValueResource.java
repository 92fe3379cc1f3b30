/*
 * Immutable key and value pair exposed as a Resource.
 */
package com.apptimize;

/**
 * A named value of an outcome.
 */
public class ValueResource implements Resource {
    private final String key;
    private final Object value;

    public ValueResource(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The content is the value alone; the key is not part of it.
     */
    @Override
    public Object getContent() {
        return value;
    }
}
