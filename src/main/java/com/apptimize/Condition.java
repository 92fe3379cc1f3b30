/*
 * Immutable record of experiment and variant ids with optional start and end times. The
 * two-argument constructor leaves the times unset, and interval leaves the ids unset.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment/variant pair observed over a span of time; -1 marks an unset value.
 */
public class Condition {
    private final long experimentId;
    private final long variantId;
    private final long startTime;
    private final long endTime;

    public Condition(long experimentId, long variantId) {
        this(experimentId, variantId, -1L, -1L);
    }

    public Condition(long experimentId, long variantId, long startTime, long endTime) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static Condition interval(long startTime, long endTime) {
        return new Condition(-1L, -1L, startTime, endTime);
    }

    public long getExperimentId() {
        return experimentId;
    }

    public long getVariantId() {
        return variantId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDurationMillis() {
        // Unset times are not checked: 1000 to 4000 gives 3000, and both unset gives 0.
        return endTime - startTime;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Only the ids are written, so the times never appear in the JSON.
        json.put(KEYS[0], experimentId);
        json.put(KEYS[1], variantId);
        return json;
    }

    private static final String[] KEYS = {"", ""};
}
