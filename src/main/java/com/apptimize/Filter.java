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
public class Filter implements ViewNode {
    private static final String[] KEYS = {"", "", ""};

    private final List<Condition2> conditions;
    private final List<Condition2> exclusions;
    private final Outcome action;

    public Filter(final List<Condition2> conditions, final List<Condition2> exclusions, final Outcome action) {
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition2>(conditions));
        this.exclusions = Collections.unmodifiableList(new ArrayList<Condition2>(exclusions));
        this.action = action;
    }

    public static Filter parse(final JSONObject json, final ExecutionContext ctx) throws JSONException {
        return new Filter(readConditions(json.optJSONArray(KEYS[0]), ctx),
                readConditions(json.optJSONArray(KEYS[1]), ctx),
                Outcome.parse(json.getJSONObject(KEYS[2])));
    }

    private static List<Condition2> readConditions(final JSONArray json, final ExecutionContext ctx) throws JSONException {
        final List<Condition2> conditions = new ArrayList<Condition2>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                conditions.add(Condition2.fromJson(json.getJSONObject(i), ctx));
            }
        }
        return conditions;
    }

    public JSONObject toJsonObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], Condition2.toJsonArray(conditions));
        json.put(KEYS[1], Condition2.toJsonArray(exclusions));
        json.put(KEYS[2], action.toJson());
        return json;
    }

    public List<Condition2> getConditions() {
        return conditions;
    }

    public List<Condition2> getExclusions() {
        return exclusions;
    }

    public Outcome getAction() {
        return action;
    }

    public Outcome getStyle() {
        return action;
    }

    @Override
    public boolean accept(final Binding binding) {
        return binding.visit(this);
    }

    @Override
    public List<ViewNode> getChildren() {
        return Collections.emptyList();
    }
}
