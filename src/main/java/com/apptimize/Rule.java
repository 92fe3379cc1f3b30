/*
 * Wraps a rule's name/value map and writes it as JSON, one object per rule or an array for an
 * ancestry.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A binding rule: the description of a tracked element (activity, screen, object or
 * view) as name/value pairs. Rules are matched like any {@link ObjectComparator}.
 */
public class Rule extends ObjectComparator {
    public Rule(Map<String, ?> values) {
        super(values);
    }

    public JSONObject toJson() {
        return new JSONObject(getValues());
    }

    /**
     * The JSON form of a list of rules (an ancestry, outermost first).
     */
    public static JSONArray toJsonArray(List<Rule> rules) {
        // Array order follows list order, so the outermost rule stays at index 0.
        JSONArray array = new JSONArray();
        for (Rule rule : rules) {
            array.put(rule.toJson());
        }
        return array;
    }
}
