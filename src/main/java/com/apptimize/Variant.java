/*
 * Aggregate pairing a Result with a start and end time in epoch milliseconds. fromResult opens a
 * new span at the current time, and merge swaps in a new Result while keeping the old start and
 * moving the end to now. fromJson and toJson use the same three keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metric aggregate of one variant the user is in: the variant (info) and the time span
 * from its first to its last evaluation.
 */
public class Variant implements Jsonable {
    private static final String[] KEYS = {"", "", ""};

    public final Result info;
    private final long start;
    private final long end;

    public Variant(final Result info, final long start, final long end) {
        this.info = info;
        this.start = start;
        this.end = end;
    }

    /**
     * A new aggregate both starts and ends at the current wall-clock time.
     */
    public static Variant fromResult(final Result result) {
        final long now = System.currentTimeMillis();
        return new Variant(result, now, now);
    }

    /**
     * The variant as now configured, keeping the start of the previous aggregate.
     */
    public static Variant merge(final Result result, final Variant previous) {
        // previous must be non-null. The span runs from its start to now: a previous start of 1000
        // and a current time of 5000 give 1000 to 5000.
        return new Variant(result, previous.getStart(), System.currentTimeMillis());
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public static Variant fromJson(final JSONObject json, final ExecutionContext config) throws JSONException {
        try {
            // A LookupException from Result.fromJson is rethrown as a JSONException with the same
            // message, so callers catch one type. The original cause is not attached.
            return new Variant(Result.fromJson(json.getJSONObject(KEYS[0]), config), json.getLong(KEYS[1]), json.getLong(KEYS[2]));
        } catch (LookupException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // The nested result and both times are written under the keys fromJson reads.
        json.put(KEYS[0], info.toJson());
        json.put(KEYS[1], start);
        json.put(KEYS[2], end);
        return json;
    }
}
