package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of {@link Condition2} that a model keeps under one key of its JSON.
 */
public class ConditionSet {
    private static final String KEY = "";

    private final List<Condition2> items;

    public ConditionSet(List<Condition2> items) {
        this.items = Collections.unmodifiableList(new ArrayList<Condition2>(items));
    }

    public static ConditionSet parse(JSONObject root, ExecutionContext ctx) throws JSONException {
        List<Condition2> items = new ArrayList<Condition2>();
        JSONArray array = root.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                items.add(Condition2.fromJson(array.getJSONObject(i), ctx));
            }
        }
        return new ConditionSet(items);
    }

    public void writeTo(JSONObject root) throws JSONException {
        if (!items.isEmpty()) {
            root.put(KEY, Condition2.toJsonArray(items));
        }
    }

    public List<Condition2> getConditions() {
        return items;
    }
}
