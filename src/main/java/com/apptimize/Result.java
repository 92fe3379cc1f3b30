/*
 * Holds one test variant as immutable data and moves it to and from JSON. parse reads a variant
 * nested under its test and takes the test id and name from the caller; fromJson reads a
 * standalone copy that carries them. toJson writes all fields so that fromJson can read them back.
 * Entries are parsed through ModelEntry and walked as child nodes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of a test: ids and names, enrollment cycle (-1 for none), scope, start time,
 * description, the bucket range [from, to) it is allocated, and its entries.
 */
public class Result implements ModelNode, Jsonable {
    /**
     * Index i is the JSON key of one field, in constructor order (0 test id through 9 upper bound,
     * 10 entries); parse, fromJson and toJson must agree on each index.
     */
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", "", "", ""};

    private final Long testId;
    private final String testName;
    private final long variantId;
    private final String variantName;
    private final int cycle;
    private final String scopeId;
    private final Long startTime;
    private final String description;
    private final int from;
    private final int to;
    private final List<ModelEntry> entries;

    public Result(final Long testId, final String testName, final long variantId, final String variantName,
                  final int cycle, final String scopeId, final Long startTime, final String description,
                  final int from, final int to, final List<ModelEntry> entries) {
        this.testId = testId;
        this.testName = testName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.cycle = cycle;
        this.scopeId = scopeId;
        this.startTime = startTime;
        this.description = description;
        this.from = from;
        this.to = to;
        // Copied, so later changes to the caller's list never reach this result.
        this.entries = Collections.unmodifiableList(new ArrayList<ModelEntry>(entries));
    }

    static Result parse(final JSONObject json, final ExecutionContext ctx, final Long testId, final String testName)
            throws JSONException, LookupException {
        final List<ModelEntry> entries = new ArrayList<ModelEntry>();
        final JSONArray entriesJson = json.optJSONArray(KEYS[10]);
        if (entriesJson != null) {
            for (int i = 0; i < entriesJson.length(); i++) {
                entries.add(ModelEntry.parse(entriesJson.getJSONObject(i), ctx));
            }
        }
        // Only the variant id is required, since getLong throws when it is absent. Cycle defaults
        // to -1, the strings and start time default to null, and both bounds default to 0, which
        // is an empty range. A missing entries array gives no entries.
        return new Result(testId, testName, json.getLong(KEYS[2]), json.optString(KEYS[3], null),
                json.optInt(KEYS[4], -1), json.optString(KEYS[5], null),
                json.has(KEYS[6]) ? json.getLong(KEYS[6]) : null, json.optString(KEYS[7], null),
                json.optInt(KEYS[8]), json.optInt(KEYS[9]), entries);
    }

    /**
     * Reads a result stored on its own (with its test id and name).
     */
    public static Result fromJson(final JSONObject json, final ExecutionContext ctx) throws JSONException, LookupException {
        // An absent test id gives null rather than an exception.
        return parse(json, ctx, json.has(KEYS[0]) ? json.getLong(KEYS[0]) : null, json.optString(KEYS[1], null));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // org.json removes a key that is put with a null value, so a null test id, name or start
        // time is left out and reads back as null.
        json.put(KEYS[0], testId);
        json.put(KEYS[1], testName);
        json.put(KEYS[2], variantId);
        json.put(KEYS[3], variantName);
        json.put(KEYS[4], cycle);
        json.put(KEYS[5], scopeId);
        json.put(KEYS[6], startTime);
        json.put(KEYS[7], description);
        json.put(KEYS[8], from);
        json.put(KEYS[9], to);
        final JSONArray entriesJson = new JSONArray();
        for (ModelEntry entry : entries) {
            entriesJson.put(entry.toJson());
        }
        json.put(KEYS[10], entriesJson);
        return json;
    }

    boolean allocates(final int bucket) {
        // Half-open: with from 20 and to 50, buckets 20 to 49 are allocated and 50 is not.
        return bucket >= from && bucket < to;
    }

    public Long getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }

    public long getVariantId() {
        return variantId;
    }

    /** The test's id: ExperimentTracker keys enrolled tests and variables' tests by it. */
    public Long getId() {
        return testId;
    }

    public String getVariantName() {
        return variantName;
    }

    public int getCycle() {
        return cycle;
    }

    public String getScopeId() {
        return scopeId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean accept(final ModelVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ModelNode> getChildren() {
        // A read-only view typed as ModelNode, so walkers can visit each entry but cannot change
        // the list.
        return Collections.<ModelNode>unmodifiableList(entries);
    }
}
