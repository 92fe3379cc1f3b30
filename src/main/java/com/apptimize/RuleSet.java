/*
 * Holds an immutable list of targeting conditions, kept as one JSON array under a fixed key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of {@link TargetingCondition} that a model keeps under one key of its JSON.
 */
public class RuleSet {
    private static final String KEY = "";

    private final List<TargetingCondition> items;

    public RuleSet(List<TargetingCondition> items) {
        // Copied and wrapped, so neither the caller's list nor getRules' callers can change it.
        this.items = Collections.unmodifiableList(new ArrayList<TargetingCondition>(items));
    }

    public static RuleSet parse(JSONObject root, ExecutionContext ctx) throws JSONException {
        List<TargetingCondition> items = new ArrayList<TargetingCondition>();
        // An absent array gives an empty set; an element that is not an object makes getJSONObject
        // throw.
        JSONArray array = root.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                items.add(TargetingCondition.fromJson(array.getJSONObject(i), ctx));
            }
        }
        return new RuleSet(items);
    }

    public void writeTo(JSONObject root) throws JSONException {
        // An empty set writes nothing, so it reads back as empty through parse's missing-array
        // case.
        if (!items.isEmpty()) {
            root.put(KEY, TargetingCondition.toJsonArray(items));
        }
    }

    public List<TargetingCondition> getRules() {
        return items;
    }
}
