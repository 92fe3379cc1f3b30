package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test of a configuration: its id and name, the conditions a user must meet, its default
 * entries, its results (variants) with their allocation, and whether it has ended.
 */
public class Payload implements ModelNode, Jsonable {
    private static final String[] KEYS = {"", "", "", "", "", ""};
    static final int BUCKETS = 100;

    private final long id;
    private final String name;
    private final List<TargetingCondition> conditions;
    private final List<ModelEntry> entries;
    private final List<Result> results;
    private final boolean complete;

    public Payload(final long id, final String name, final List<TargetingCondition> conditions,
                   final List<ModelEntry> entries, final List<Result> results, final boolean complete) {
        this.id = id;
        this.name = name;
        this.conditions = Collections.unmodifiableList(new ArrayList<TargetingCondition>(conditions));
        this.entries = Collections.unmodifiableList(new ArrayList<ModelEntry>(entries));
        this.results = Collections.unmodifiableList(new ArrayList<Result>(results));
        this.complete = complete;
    }

    public static Payload parse(final JSONObject json, final ExecutionContext ctx) throws JSONException, LookupException {
        final long id = json.getLong(KEYS[0]);
        final String name = json.optString(KEYS[1], null);
        final List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        final JSONArray conditionsJson = json.optJSONArray(KEYS[2]);
        if (conditionsJson != null) {
            for (int i = 0; i < conditionsJson.length(); i++) {
                conditions.add(TargetingCondition.fromJson(conditionsJson.getJSONObject(i), ctx));
            }
        }
        final List<ModelEntry> entries = new ArrayList<ModelEntry>();
        final JSONArray entriesJson = json.optJSONArray(KEYS[3]);
        if (entriesJson != null) {
            for (int i = 0; i < entriesJson.length(); i++) {
                entries.add(ModelEntry.parse(entriesJson.getJSONObject(i), ctx));
            }
        }
        final List<Result> results = new ArrayList<Result>();
        final JSONArray resultsJson = json.optJSONArray(KEYS[4]);
        if (resultsJson != null) {
            for (int i = 0; i < resultsJson.length(); i++) {
                results.add(Result.parse(resultsJson.getJSONObject(i), ctx, id, name));
            }
        }
        return new Payload(id, name, conditions, entries, results, json.optBoolean(KEYS[5]));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], id);
        json.put(KEYS[1], name);
        json.put(KEYS[2], TargetingCondition.toJsonArray(conditions));
        final JSONArray entriesJson = new JSONArray();
        for (ModelEntry entry : entries) {
            entriesJson.put(entry.toJson());
        }
        json.put(KEYS[3], entriesJson);
        final JSONArray resultsJson = new JSONArray();
        for (Result result : results) {
            resultsJson.put(result.toJson());
        }
        json.put(KEYS[4], resultsJson);
        json.put(KEYS[5], complete);
        return json;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<TargetingCondition> getConditions() {
        return conditions;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * TRUE if every condition holds, FALSE if one fails, null if one cannot be decided.
     */
    public Boolean evaluate(final EvaluationContext context) {
        Boolean all = Boolean.TRUE;
        for (TargetingCondition condition : conditions) {
            final Boolean matches = condition == null ? null : condition.evaluate(context);
            if (Boolean.FALSE.equals(matches)) {
                return Boolean.FALSE;
            }
            if (matches == null) {
                all = null;
            }
        }
        return all;
    }

    /**
     * The result whose allocation holds the user's bucket for this test, or null.
     * The bucket comes from a CRC32 of the app key, the user id and the test id.
     */
    public Result select(final String appKey, final String userId) {
        final CRC32 crc = new CRC32();
        crc.update((String.valueOf(appKey) + '\u0000' + String.valueOf(userId) + '\u0000' + id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        final int bucket = (int) (crc.getValue() % BUCKETS);
        for (Result result : results) {
            if (result.allocates(bucket)) {
                return result;
            }
        }
        return null;
    }

    @Override
    public boolean accept(final ModelVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ModelNode> getChildren() {
        final List<ModelNode> children = new ArrayList<ModelNode>(entries);
        children.addAll(results);
        return Collections.unmodifiableList(children);
    }
}
