/*
 * Leaf node of the configuration model that pairs condition and exclusion lists with one outcome.
 * parse builds it from JSON, and toJsonObject writes it back under the same KEYS slots. Both lists
 * are copied into unmodifiable lists when it is built, and accept hands it to a visitor without
 * descending, because it has no children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies an outcome (its action, also its style) to users who meet any of its conditions,
 * or who meet all of its exclusions when the model's rules hold.
 */
public class Filter implements ModelNode {
    private static final String[] KEYS = {"", "", ""};

    private final List<TargetingCondition> conditions;
    private final List<TargetingCondition> exclusions;
    private final Outcome action;

    public Filter(final List<TargetingCondition> conditions, final List<TargetingCondition> exclusions, final Outcome action) {
        // The ArrayList copy constructor throws NullPointerException for a null list, so callers
        // must pass lists, even empty ones.
        this.conditions = Collections.unmodifiableList(new ArrayList<TargetingCondition>(conditions));
        this.exclusions = Collections.unmodifiableList(new ArrayList<TargetingCondition>(exclusions));
        this.action = action;
    }

    public static Filter parse(final JSONObject json, final ExecutionContext ctx) throws JSONException {
        // Conditions and exclusions are optional and become empty lists when absent, but the
        // outcome is required: getJSONObject throws JSONException when it is missing.
        return new Filter(readConditions(json.optJSONArray(KEYS[0]), ctx),
                readConditions(json.optJSONArray(KEYS[1]), ctx),
                Outcome.parse(json.getJSONObject(KEYS[2])));
    }

    private static List<TargetingCondition> readConditions(final JSONArray json, final ExecutionContext ctx) throws JSONException {
        final List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                // Each element must be an object, and any parse failure aborts the whole filter.
                conditions.add(TargetingCondition.fromJson(json.getJSONObject(i), ctx));
            }
        }
        return conditions;
    }

    public JSONObject toJsonObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], TargetingCondition.toJsonArray(conditions));
        json.put(KEYS[1], TargetingCondition.toJsonArray(exclusions));
        json.put(KEYS[2], action.toJson());
        return json;
    }

    public List<TargetingCondition> getConditions() {
        return conditions;
    }

    public List<TargetingCondition> getExclusions() {
        return exclusions;
    }

    public Outcome getAction() {
        return action;
    }

    /**
     * Returns the same object as getAction; there is no separate style field.
     */
    public Outcome getStyle() {
        return action;
    }

    @Override
    public boolean accept(final ModelVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ModelNode> getChildren() {
        return Collections.emptyList();
    }
}
