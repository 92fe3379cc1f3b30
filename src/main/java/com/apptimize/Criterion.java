/*
 * Base for targeting criteria: each subclass chooses its JSON key and how getValue reads the
 * context, while writeJson and handleMissingValue are shared.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a {@link TargetingCondition} tests: a named value taken from the
 * {@link EvaluationContext}. Each kind of criterion reads its own part of the context.
 */
public abstract class Criterion {
    static final String TAG = Criterion.class.getSimpleName();

    /** The name this criterion reads from the context. */
    protected final String name;

    /** The JSON key under which this kind of criterion is written. */
    private final String jsonKey;

    protected Criterion(String jsonKey, String name) {
        this.jsonKey = jsonKey;
        this.name = name;
    }

    /**
     * Writes this criterion into a condition's JSON object, the way
     * {@link TargetingCondition#fromJson} reads it.
     */
    public void writeJson(JSONObject json) throws JSONException {
        // Only the name is written, under the subclass's key. A criterion named "osVersion" adds
        // one entry whose value is "osVersion", and it replaces any earlier entry under that key.
        json.put(jsonKey, name);
    }

    /**
     * Returns the criterion's current value in the context, or null when it has none.
     */
    public abstract Object getValue(EvaluationContext ctx);

    /**
     * Whether string values of this criterion are compared as versions.
     */
    public boolean usesVersionComparison(EvaluationContext ctx) {
        return false;
    }

    /**
     * Called when the context holds no value for this criterion.
     */
    public void handleMissingValue() {
        // By default this only logs the name at debug level.
        Log.debug(TAG, name);
    }
}
