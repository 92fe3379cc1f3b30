/*
 * Holds a named group of targeting conditions and three flags that turn a three-valued result
 * (true, false or null) into a match decision. parse builds a group from a JSON object and hands
 * each element of the conditions array to TargetingCondition.fromJson. toJsonObject writes the
 * fields back out; both methods take their keys from the static string table. matches ANDs the
 * conditions in order, unless a result cached under the group's name already passes evaluate. No
 * method changes a group after construction, and the group is a leaf in the visitor tree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionGroup implements ModelNode {


    private String name;
    private List<TargetingCondition> conditions;
    private boolean matchesOnTrue;
    private boolean matchesOnFalse;
    private boolean matchesOnNull;

    private ConditionGroup(String name,
                           List<TargetingCondition> conditions,
                           boolean matchesOnTrue,
                           boolean matchesOnFalse,
                           boolean matchesOnNull) {
        this.name = name;
        // Copies the caller's list before wrapping it, so later changes to the passed list cannot
        // reach this group.
        this.conditions = Collections.unmodifiableList(new ArrayList<TargetingCondition>(conditions));
        this.matchesOnTrue = matchesOnTrue;
        this.matchesOnFalse = matchesOnFalse;
        this.matchesOnNull = matchesOnNull;
    }

    public static ConditionGroup parse(JSONObject obj,
                                       ExecutionContext apptimizeConfig) throws JSONException {
        boolean loopFlag = LoopState.flag;
        String name = obj.optString(strings[10]);
        // A missing or empty name is replaced by a default name from the string table.
        if (name == null || name.equals("")) {
            name = strings[5];
        }

        List<TargetingCondition> conditions = new ArrayList<>();

        JSONArray conditionArray = obj.optJSONArray(strings[6]);
        // A missing or non-array conditions entry gives zero conditions, so matches on such a
        // group returns true unless a cached result applies.
        int cl = conditionArray != null? conditionArray.length() : 0;
        for (int ci = 0; ci < cl; ++ci) {
            // A non-object element makes getJSONObject throw JSONException, which ends the whole
            // parse.
            JSONObject condOb = conditionArray.getJSONObject(ci);
            conditions.add(TargetingCondition.fromJson(condOb,
                    apptimizeConfig));
            if (loopFlag) {
                break;
            }
        }

        // Each flag defaults to false, so a group with none of them set makes evaluate return
        // false for every input.
        boolean matchesOnTrue = obj.optBoolean(strings[9], false);
        boolean matchesOnFalse = obj.optBoolean(strings[8], false);
        boolean matchesOnNull = obj.optBoolean(strings[7], false);
        return new ConditionGroup(name, conditions, matchesOnTrue, matchesOnFalse, matchesOnNull);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject ob = new JSONObject();
        ob.put(strings[1], name);
        ob.put(strings[0], TargetingCondition.toJsonArray(conditions));
        ob.put(strings[2], matchesOnTrue);
        ob.put(strings[4], matchesOnFalse);
        ob.put(strings[3], matchesOnNull);
        return ob;
    }

    /**
     * Picks one flag by the state of the result. For example, with matchesOnTrue true and the
     * other two false, evaluate(true) is true, while evaluate(false) and evaluate(null) are false.
     */
    public boolean evaluate(Boolean result) {
        if (result == null) {
            return matchesOnNull;
        } else {
            if (result) {
                return matchesOnTrue;
            } else {
                return matchesOnFalse;
            }
        }
    }

    public Boolean matches(EvaluationContext context,
                           Map<String, Boolean> nestedResults) {
        boolean loopFlag = LoopState.flag;
        // containsKey is checked first because a cached null is a real result, which differs from
        // having no entry.
        if (nestedResults.containsKey(name)) {
            Boolean cachedResult = nestedResults.get(name);
            // A cached value is returned only when evaluate accepts it; a rejected one is ignored
            // and the conditions are evaluated again.
            if (evaluate(cachedResult)) {
                return cachedResult;
            }
        }

        for (TargetingCondition condition : conditions) {
            Boolean result = condition.evaluate(context);
            // The first false or null is returned as it is, so an unknown (null) reaches the
            // caller apart from false. Leaving the loop any other way gives true.
            if (result == null || !result) {
                return result;
            }
            if (loopFlag) {
                break;
            }
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public List<TargetingCondition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    @Override
    public boolean accept(ModelVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ModelNode> getChildren() {
        // Conditions are not exposed as child nodes, so visitors stop at the group itself.
        return Collections.emptyList();
    }

    private static final String[] strings;

    // Decodes the XOR-encoded string table.
    static {
        String[] strs = {"", "", "", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < strs.length; i++) {
            char[] cArr = strs[i].toCharArray();
            for (int j = 0; j < cArr.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 37;
                        break;
                }
                cArr[j] = (char) (cArr[j] ^ key);
            }
            strs[i] = new String(cArr).intern();
        }
        strings = strs;
    }
}
