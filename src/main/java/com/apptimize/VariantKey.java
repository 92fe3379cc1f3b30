/*
 * Plain identifier for a variant: its name, test id and variant id, read from JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names a variant by key, test id and variant id, without its aggregate.
 */
public class VariantKey {
    private static final String[] KEYS = {"", "", ""};

    public final String name;
    public final long testId;
    public final long variantId;

    public VariantKey(final String name, final long testId, final long variantId) {
        this.name = name;
        this.testId = testId;
        this.variantId = variantId;
    }

    public static VariantKey fromJson(final JSONObject json) throws JSONException {
        // All three fields are required. getString and getLong throw JSONException when one is
        // missing or cannot be converted.
        return new VariantKey(json.getString(KEYS[0]), json.getLong(KEYS[1]), json.getLong(KEYS[2]));
    }
}
