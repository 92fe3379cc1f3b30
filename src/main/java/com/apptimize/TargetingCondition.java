/*
 * Parses, serializes and evaluates one targeting condition. fromJson picks at most one criterion,
 * maps the operator to a value type through operatorTypes, and reads the expected value in the
 * shape that type needs. That value type then decides which key toJson writes the value under and
 * which evaluate path runs. SINGLE, LIST, SET and OBJECT conditions compare the criterion's
 * current value with the expected one, COMPOSITE conditions combine nested conditions, and
 * PROPERTY conditions query the context's value lookup. A null result means undecided;
 * collectMatching counts it as not matching and collectNonMatching keeps it.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition made of a criterion, an operator and an expected value. It is
 * evaluated against an {@link EvaluationContext} and gives true, false, or null
 * when it cannot be evaluated.
 */
public class TargetingCondition {
    static final String TAG = TargetingCondition.class.getSimpleName();

    /**
     * Strings used by this class, decoded at class initialization.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Fixed by the operator through operatorTypes; it selects both the JSON key and the evaluate
     * branch.
     */
    private ValueType valueType;
    private Criterion criterion;
    private Operator operator;
    /**
     * Its shape follows valueType: a list of conditions (COMPOSITE), a list of strings or numbers
     * (LIST), a set of strings (SET), a String-to-String map (OBJECT), or a String or Number
     * (SINGLE and PROPERTY). Collections are wrapped unmodifiable.
     */
    private Object value;
    private ExecutionContext context;
    /**
     * Operators missing from this map, such as INVALID, get ValueType.INVALID from valueTypeFor,
     * and such conditions evaluate to null.
     */
    private final static Map<Operator, ValueType> operatorTypes;

    static {
        operatorTypes = new HashMap<Operator, ValueType>();
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_OBJECT, ValueType.OBJECT);
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.AND, ValueType.COMPOSITE);
        operatorTypes.put(Operator.OR, ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT, ValueType.COMPOSITE);
        operatorTypes.put(Operator.UNKNOWN, ValueType.COMPOSITE);
        operatorTypes.put(Operator.KNOWN, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_NULL, ValueType.PROPERTY);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.PROPERTY);
        operatorTypes.put(Operator.EXISTS, ValueType.PROPERTY);
        operatorTypes.put(Operator.NOT_EXISTS, ValueType.PROPERTY);
        operatorTypes.put(Operator.VALID_OPERATOR, ValueType.PROPERTY);
        operatorTypes.put(Operator.INVALID_OPERATOR, ValueType.PROPERTY);
    }

    /**
     * Private; instances come only from fromJson.
     */
    private TargetingCondition(
            ValueType valueType,
            Criterion criterion,
            Operator operator,
            Object value,
            ExecutionContext context) {
        this.valueType = valueType;
        this.criterion = criterion;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Create a TargetingCondition from serialized JSON.
     */
    public static TargetingCondition fromJson(JSONObject jsonObject, ExecutionContext context) throws JSONException {
        Criterion criterion = null;

        // The criterion keys are checked in a fixed order and a later one would replace an earlier
        // one, but the count check at the end rejects a condition with more than one of them.
        String constantCriterion = jsonObject.optString(STRINGS[17], null);
        if (constantCriterion != null) {
            criterion = new ConstantCriterion(constantCriterion);
        }

        String segmentCriterion = jsonObject.optString(STRINGS[22], null);
        if (segmentCriterion != null) {
            criterion = new SegmentCriterion(segmentCriterion);
        }

        String propertyCriterion = jsonObject.optString(STRINGS[21], null);
        if (propertyCriterion != null) {
            criterion = new PropertyCriterion(propertyCriterion);
        }

        String contextCriterion = jsonObject.optString(STRINGS[12], null);
        if (contextCriterion != null) {
            criterion = new ContextCriterion(contextCriterion, context);
        }

        String keyCriterion = jsonObject.optString(STRINGS[18], null);
        if (keyCriterion != null) {
            criterion = new KeyCriterion(keyCriterion);
        }

        // An unknown operator string becomes INVALID, whose value type is INVALID, so the value is
        // read by the last fallback branch.
        Operator operator = parseOperator(jsonObject.optString(STRINGS[14]));
        ValueType valueType = valueTypeFor(operator);

        Object value;
        // A missing array gives a null value, which makes evaluateComposite return null.
        if (valueType == ValueType.COMPOSITE) {
            JSONArray compositeValues = jsonObject.optJSONArray(STRINGS[25]);
            if (compositeValues == null) {
                value = null;
            } else {
                List<TargetingCondition> compositeValue = new ArrayList<TargetingCondition>();
                for (int i = 0; i != compositeValues.length(); ++i) {
                    try {
                        JSONObject next = compositeValues.getJSONObject(i);
                        compositeValue.add(TargetingCondition.fromJson(next, context));
                    } catch (Exception e) {
                        compositeValue.add(null);
                    }
                }
                value = Collections.unmodifiableList(compositeValue);
            }
        } else if (valueType == ValueType.LIST) {
            JSONArray compositeValues = jsonObject.optJSONArray(STRINGS[16]);
            if (compositeValues == null) {
                value = null;
            } else {
                List<Object> compositeValue = new ArrayList<Object>();
                for (int i = 0; i != compositeValues.length(); ++i) {
                    if (compositeValues.isNull(i)) {
                        compositeValue.add(null);
                    } else {
                        Object opt = compositeValues.get(i);
                        // Only strings and numbers are kept; booleans, objects and arrays become
                        // null entries, which make IN_LIST undecided unless another entry matches.
                        if (opt instanceof String || opt instanceof Number) {
                            compositeValue.add(compositeValues.get(i));
                        } else {
                            compositeValue.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(compositeValue);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray compositeValues = jsonObject.optJSONArray(STRINGS[26]);
            if (compositeValues == null) {
                value = null;
            } else {
                Set<String> compositeValue = new HashSet<String>();
                for (int i = 0; i != compositeValues.length(); ++i) {
                    if (compositeValues.isNull(i)) {
                        compositeValue.add(null);
                    } else {
                        Object opt = compositeValues.get(i);
                        if (opt instanceof String) {
                            compositeValue.add((String) compositeValues.get(i));
                        } else if (opt instanceof Integer || opt instanceof Number) {
                            compositeValue.add(compositeValues.get(i).toString());
                        } else {
                            compositeValue.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(compositeValue);
            }
        } else if (valueType == ValueType.OBJECT && operator == Operator.MATCHES_OBJECT) {
            JSONObject compositeValues = jsonObject.optJSONObject(STRINGS[13]);
            if (compositeValues == null) {
                value = null;
            } else {
                // Map values are converted to String so that evaluateObjectMatch can compare them
                // as text.
                value = Collections.unmodifiableMap(MapConverter.convertValues(JsonHelper.toMap(compositeValues), String.class));
            }
        } else if (valueType == ValueType.SINGLE || valueType == ValueType.PROPERTY) {
            // isNull is true for a missing key as well as for JSON null, so both give a null
            // value.
            if (jsonObject.isNull(STRINGS[23])) {
                value = null;
            } else {
                Object temp = jsonObject.get(STRINGS[23]);
                if (temp instanceof String || temp instanceof Number) {
                    value = temp;
                } else {
                    // Booleans, objects and arrays are dropped; only a String or Number is kept as
                    // the expected value.
                    value = null;
                }
            }
        } else {
            //Display a warning, should not be here
            Log.warnUnexpected(TAG, STRINGS[20]);
            // Reached only for the INVALID value type, since only INTERSECTS maps to SET and only
            // MATCHES_OBJECT maps to OBJECT; the raw value is kept as it is.
            value = jsonObject.opt(STRINGS[15]);
        }

        // Runs after the value is parsed, so a bad nested value can still fail first.
        int count = MapConverter.countNonNull(constantCriterion, segmentCriterion, propertyCriterion, contextCriterion, keyCriterion);
        if (count > 1) {
            throw new JSONException(STRINGS[24]);
        }

        return new TargetingCondition(valueType, criterion, operator, value, context);
    }

    /**
     * Return a JSONObject representation of this condition.
     */
    public JSONObject toJson() throws JSONException {
        // The criterion writes its own key, then the operator and the value follow under the key
        // for this value type.
        JSONObject json = new JSONObject();

        if (criterion != null) {
            criterion.writeJson(json);
        }

        json.put(STRINGS[86], operatorName(operator));

        // A null value is left out entirely instead of being written as JSON null.
        if (value != null) {
            if (valueType == ValueType.COMPOSITE) {
                List<TargetingCondition> compositeValue = (List<TargetingCondition>) value;
                JSONArray array = new JSONArray();
                for (TargetingCondition ref : compositeValue) {
                    if (ref == null) {
                        // Null children are written as JSON null, so the list keeps its length and
                        // order.
                        array.put(JSONObject.NULL);
                    } else {
                        array.put(ref.toJson());
                    }
                }
                json.put(STRINGS[84], array);
            } else if (valueType == ValueType.LIST) {
                List<Object> compositeValue = (List<Object>) value;
                JSONArray array = new JSONArray();
                for (Object ref : compositeValue) {
                    array.put(ref);
                }
                json.put(STRINGS[88], array);
            } else if (valueType == ValueType.SET) {
                Set<String> compositeValue = (Set<String>) value;
                JSONArray array = new JSONArray();
                for (String ref : compositeValue) {
                    array.put(ref);
                }
                json.put(STRINGS[85], array);
            } else if (valueType == ValueType.OBJECT && operator == Operator.MATCHES_OBJECT) {
                Map<String, String> map = (Map<String, String>) value;
                json.put(STRINGS[83], new JSONObject(map));
            } else {
                // SINGLE, PROPERTY, and any raw value kept by the fallback branch go under one
                // key.
                json.put(STRINGS[87], value);
            }
        }

        return json;
    }

    /**
     * Convert list of TargetingCondition entries into a JSONArray object for serialization.
     */
    public static JSONArray toJsonArray(List<TargetingCondition> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (TargetingCondition entry : list) {
            jsonArray.put(entry.toJson());
        }
        return jsonArray;
    }

    /**
     * Return a JSON object for a given context.
     *
     * <p>The resulting object looks like {@link #toJson()} but additionally contains
     * the current context value.
     *
     * <p>This only works for conditions based on {@link ValueType#SINGLE} or
     * {@link ValueType#LIST}; otherwise null is returned.
     */
    public JSONObject toJsonWithContext(EvaluationContext ctx) throws JSONException {
        JSONObject json;

        // Composite, set, object and property conditions have no single context value to show, so
        // they produce null.
        if ((this.valueType != ValueType.SINGLE) && (this.valueType != ValueType.LIST)) {
            return null;
        }

        json = toJson();
        // With no criterion the context value is null, and org.json put removes the key instead of
        // storing null.
        Object contextValue = criterion == null ? null : resolveValue(ctx);
        json.put(STRINGS[7], contextValue);

        return json;
    }

    /**
     * Filter out conditions that are false given the current evaluation context.
     *
     * <p>This returns a set of conditions which evaluate to TRUE. Conditions which
     * evaluate to FALSE, or which cannot be evaluated, are omitted.
     */
    public static Set<TargetingCondition> collectMatching(
            List<TargetingCondition> conditions,
            EvaluationContext ctx) {
        // TargetingCondition does not override equals or hashCode, so the set works by identity;
        // duplicates in the input collapse only when they are the same object.
        Set<TargetingCondition> matchingConditions = new HashSet<TargetingCondition>();
        for (TargetingCondition ref : conditions) {
            Boolean ret = ref.evaluate(ctx);
            if (ret != null && ret) {
                matchingConditions.add(ref);
            }
        }
        return matchingConditions;
    }

    /**
     * Filter out conditions that are true given the current evaluation context.
     *
     * <p>This returns a set of conditions which do not evaluate to TRUE.
     * This explicitly includes FALSE conditions but also any conditions
     * which cannot be evaluated.
     */
    public static Set<TargetingCondition> collectNonMatching(
            List<TargetingCondition> conditions,
            EvaluationContext ctx) {
        // Matching conditions are removed by identity, leaving the false and undecided ones.
        Set<TargetingCondition> nonMatchingConditions = new HashSet<TargetingCondition>(conditions);
        Set<TargetingCondition> matchingConditions = collectMatching(conditions, ctx);
        nonMatchingConditions.removeAll(matchingConditions);
        return nonMatchingConditions;
    }

    /**
     * Convert list of TargetingCondition entries into a JSON array, using the context to fill
     * in any available context values.
     */
    public static JSONArray toJsonArrayFor(
            Collection<TargetingCondition> conditions,
            EvaluationContext ctx) throws JSONException {
        JSONArray conditionArray = new JSONArray();
        for (TargetingCondition ref : conditions) {
            JSONObject obj = ref.toJsonWithContext(ctx);
            // Conditions for which toJsonWithContext returns null are skipped, so the array can be
            // shorter than the input.
            if (obj != null) {
                conditionArray.put(obj);
            }
        }
        return conditionArray;
    }

    /**
     * Returns true/false/null to indicate whether this condition holds.
     */
    public Boolean evaluate(EvaluationContext ctx) {
        // INVALID comes from an unknown operator; such conditions are never decided.
        if (valueType == ValueType.INVALID) {
            Log.warnUnexpected(TAG, STRINGS[60]);
            return null;
        }

        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST
                || valueType == ValueType.OBJECT || valueType == ValueType.SET) {
            // These value types compare against a criterion value, so without a criterion there is
            // nothing to compare.
            if (criterion == null) {
                Log.warnInvalid(TAG, STRINGS[62]);
                return null;
            }

            // The criterion decides whether strings are compared as versions, for example for
            // version criteria.
            boolean compareAsVersions = criterion.usesVersionComparison(ctx);
            Object conditionValue = resolveValue(ctx);
            // A missing current value makes the condition undecided instead of false.
            if (conditionValue == null) {
                return null;
            } else if (valueType == ValueType.SINGLE) {
                return evaluateSingleValue(conditionValue, compareAsVersions);
            } else if (valueType == ValueType.LIST) {
                return evaluateAnyOf(conditionValue, compareAsVersions);
            } else if (valueType == ValueType.SET) {
                return evaluateSetIntersects(conditionValue);
            } else { // valueType == ValueType.OBJECT
                return evaluateObjectMatch(conditionValue);
            }
        } else if (valueType == ValueType.COMPOSITE) {
            return evaluateComposite(ctx);
        } else if (valueType == ValueType.PROPERTY) {
            ValueLookup lookup = ctx.getValueLookup();
            return evaluateProperty(lookup);
        }
        // Reached only for a value type not handled above.
        Log.error(TAG, STRINGS[61] + valueType);
        return null;
    }

    private Boolean evaluateSingleValue(Object conditionValue, boolean compareAsVersions) {
        // Guard on the dispatch in evaluate; only SINGLE conditions may reach here.
        if (valueType != ValueType.SINGLE) {
            throw new IllegalStateException();
        }

        if (conditionValue == null) {
            Log.warnUnexpected(TAG, STRINGS[11]);
            return null;
        }

        return TargetingCondition.compareValues(conditionValue, operator, value, compareAsVersions);
    }

    /**
     * Compares a context value with an expected value, converting between number and string when
     * they differ. Example: context 5 (Integer) and expected "5.0" parse to 5.0 and compare as
     * numbers. Context "abc" with expected 5 stays a String, fails the type check and gives null.
     */
    private static Boolean compareValues(
            Object conditionValue,
            Operator operator,
            Object value,
            boolean compareAsVersions) {
        if (conditionValue == null) {
            return null;
        }

        //When one side is a number and the other a string, try to parse the string as a number
        if (conditionValue instanceof Number && value instanceof String) {
            // If parsing fails the value stays a String, and the type check below then returns
            // null.
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException ex) {/*ignore*/}
        }
        if (conditionValue instanceof String && value instanceof Number) {
            try {
                conditionValue = Double.valueOf((String) conditionValue);
            } catch (NumberFormatException ex) {/*ignore*/}
        }

        // The branch is chosen by the type of the context value after conversion.
        if (conditionValue instanceof String) {
            if (value == null) {
                Log.warn(TAG, STRINGS[79]);
                return null;
            }else if(!(value instanceof String)){
                Log.warn(TAG, STRINGS[71]
                        + value
                        + STRINGS[70]
                        + value.getClass()
                        + STRINGS[80]);
                return null;
            }
            return TargetingCondition.compareStrings((String) conditionValue, operator, (String) value, compareAsVersions);

        } else if (conditionValue instanceof Number) {
            if (value == null) {
                Log.warn(TAG, STRINGS[76]);
                return null;
            }else if(!(value instanceof Number)){
                Log.warn(TAG, STRINGS[73]
                        + value
                        + STRINGS[72]
                        + value.getClass()
                        + STRINGS[75]);
                return null;
            }
            return TargetingCondition.compareNumbers(((Number) conditionValue).doubleValue(), operator, ((Number) value).doubleValue());

        } else if (conditionValue instanceof Boolean) {
            // Booleans are compared only against the two table strings that stand for true and
            // false, or, with IS_TRUE and no expected value, by returning the context value
            // itself.
            if (value == null) {
                if (operator == Operator.IS_TRUE) {
                    return (Boolean) conditionValue;
                }
            } else {
                //A string expected value is mapped to a boolean
                if (!(value instanceof String)) {
                    return null;
                }

                if (((String) value).equals(STRINGS[78])) {
                    value = true;
                } else if (((String) value).equals(STRINGS[77])) {
                    value = false;
                } else {
                    Log.warn(TAG, STRINGS[74] + value);
                    return null;
                }

                return TargetingCondition.compareBooleans((Boolean) conditionValue, operator, (Boolean) value);
            }
        }

        // Other context types, and a Boolean with a null value under an operator other than
        // IS_TRUE, are undecided.
        return null;
    }

    private static Boolean compareBooleans(
            boolean conditionValue,
            Operator operator,
            boolean value) {

        Log.verbose(TAG, STRINGS[69]
                + operatorName(operator)
                + STRINGS[68]
                + conditionValue
                + STRINGS[67]
                + value);
        // Only EQUALS is defined for booleans; any other operator gives null.
        if (operator == Operator.EQUALS) {
            return (conditionValue == value);
        }
        Log.warn(TAG, STRINGS[66] + operator);
        return null;
    }

    private static Boolean compareNumbers(
            double conditionValue,
            Operator operator,
            double value) {

        // Tolerance that absorbs floating-point error from parsing and double conversion.
        final double epsilon = 0.00000001;

        Log.verbose(TAG, STRINGS[64]
                + operatorName(operator)
                + STRINGS[65]
                + conditionValue
                + STRINGS[63]
                + value);

        // Example: 3.000000001 against 3 gives a difference of 1e-9, so EQUALS and both "or equal"
        // operators are true, while GREATER_THAN is false because 1e-9 is not above the tolerance.
        double difference = conditionValue - value;

        if (operator == Operator.EQUALS) {
            return (Math.abs(difference) < epsilon);
        } else if (operator == Operator.NOT_EQUALS) {
            return (Math.abs(difference) > epsilon);
        } else if (operator == Operator.GREATER_THAN) {
            return (difference > epsilon);
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return (difference > -epsilon);
        } else if (operator == Operator.LESS_THAN) {
            return (difference < -epsilon);
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return (difference < epsilon);
        }

        return null;
    }

    /**
     * Compares strings using the specified operator
     *
     * @param conditionValue value from the user
     * @param operator current operator
     * @param value expected value for the operator
     */
    private static Boolean compareStrings(
            String conditionValue,
            Operator operator,
            String value,
            boolean compareAsVersions) {
        Log.verbose(TAG, STRINGS[4]
                + operatorName(operator)
                + STRINGS[3]
                + conditionValue
                + STRINGS[2]
                + value);
        // Regex operators run whether or not version comparison is on.
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(conditionValue, value);
        } else if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean regexResult = matchesRegex(conditionValue, value);
            if (regexResult == null) {
                return null;
            } else {
                return !regexResult;
            }
        } else if (!compareAsVersions) {
            if (operator == Operator.EQUALS) {
                // Plain string equality ignores case, so "Android" equals "android".
                return conditionValue.toLowerCase().equals(value.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !conditionValue.toLowerCase().equals(value.toLowerCase());
            }

            // Ordering operators need version comparison; without it they are undecided.
            return null;
        } else { //Handle Version operators
            // A version part that cannot be parsed as an int throws NumberFormatException, which
            // turns into null here.
            try {
                if (operator == Operator.EQUALS) {
                    return (compareVersions(conditionValue, value) == 0);
                } else if (operator == Operator.NOT_EQUALS) {
                    return (compareVersions(conditionValue, value) != 0);
                } else if (operator == Operator.GREATER_THAN) {
                    return (compareVersions(conditionValue, value) > 0);
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return (compareVersions(conditionValue, value) >= 0);
                } else if (operator == Operator.LESS_THAN) {
                    return (compareVersions(conditionValue, value) < 0);
                } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return (compareVersions(conditionValue, value) <= 0);
                }
            } catch (NumberFormatException e) {
                Log.exception(TAG, STRINGS[1], e);
                return null;
            }

            return null;
        }
    }

    /**
     * Returns true if the value matches the supplied regular expression, ignoring case.
     * Any exceptions due to bad regular expression syntax are caught here and cause the
     * method to return null.
     *
     * @param value the value being evaluated, should be string
     * @param regexString the regular expression to match against, should be string
     * @return whether or not the string matches the regular expression
     */
    private static Boolean matchesRegex(String value, String regexString) {
        try {
            // Case-insensitive, and matches() needs the whole value to match, not just a
            // substring.
            Pattern pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(value);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            // A bad pattern is logged and gives null, so NOT_MATCHES_REGEX is undecided too
            // instead of true.
            Log.info(TAG, STRINGS[51] + regexString);
        }

        return null;
    }

    /**
     * Walks nested conditions depth-first and adds each non-empty URL that key criteria resolve
     * to; null child placeholders are skipped.
     */
    private void collectNames(Set<String> names, EvaluationContext ctx) {
        if (value != null && valueType == ValueType.COMPOSITE) {
            List<TargetingCondition> compositeValue = (List<TargetingCondition>) value;
            for (TargetingCondition condition : compositeValue) {
                if (condition != null) {
                    condition.collectNames(names, ctx);
                }
            }
        } else {
            // Gives null for anything but a key criterion, so only key criteria add names; it can
            // also throw LookupException or a URL error.
            String reference = resolveKey(ctx);
            if (reference != null && "".compareTo(reference) != 0) {
                names.add(reference);
            }
        }
    }

    /**
     * If we are a key criterion, look up the URL template stored under the criterion's
     * key and build the URL from it with the context's substitutions.
     *
     * Otherwise return null.
     */
    private String resolveKey(EvaluationContext ctx) {

        // Every criterion type except KeyCriterion yields no URL.
        if (!(criterion instanceof KeyCriterion)) {
            return null;
        }

        String key = ((KeyCriterion) criterion).key;

        String urlTemplate = null;

        if (key != null) {
            // The template comes from the user data under the criterion's key; a value that is not
            // a String throws ClassCastException.
            urlTemplate = (String) ctx.getUserData().getValues().get(key);
        }

        if (urlTemplate == null) {
            // Thrown unchecked through sneakyThrow, so it leaves getNames too instead of being
            // turned into null.
            throw sneakyThrow(new LookupException(STRINGS[89]));
        }

        // A missing substitution gives null from buildUrl, which collectNames skips.
        return buildUrl(urlTemplate, ctx.getUrlParameters(), ctx.getLookBackHours());
    }

    /**
     * Given a URL template and a map of named substitutions, fill in the template
     * and append the given number as a query parameter. Returns null if a
     * substitution is missing.
     */
    public static String buildUrl(String base, Map<String, Object> args, int lookBackHours) {
        // Fills placeholders, checks that the result is a URL, then appends the look-back hours as
        // a query parameter.
        String newUrl = substitutePlaceholders(base, args);
        if (newUrl == null) {
            return null;
        }

        URL url;
        try {
            // A malformed result is rethrown unchecked instead of returning null.
            url = new URL(newUrl);
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }

        URL finalUrl = appendQuery(url, STRINGS[0], Integer.toString(lookBackHours));
        return finalUrl.toString();
    }

    static String substitutePlaceholders(String urlString, Map<String, java.lang.Object> substitutions) {
        // The pattern's first group is taken as the placeholder name used to look up
        // substitutions.
        Pattern re = Pattern.compile(STRINGS[58]);

        String url = urlString;

        // Note: we always build a new Matcher after every URL modification so we can ask for the region
        // surrounding the replaced location for the next match() call.
        Matcher m = re.matcher(url);

        while (m.find()) {
            String key = m.group(1);
            // A single missing or null substitution stops the whole build and gives null, so no
            // half-filled URL is returned.
            if (substitutions.get(key) == null) {
                return null;
            }
            String value = substitutions.get(key).toString();
            // URL-encode the value.
            try {
                // The value is URL-encoded before it is inserted, so reserved characters in it
                // cannot change the URL's structure.
                value = java.net.URLEncoder.encode(value, STRINGS[59]);
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }

            // Replace in the URL.
            url = m.replaceFirst(value);

            // New match region.
            int matchEnd = m.start(0) + value.length();
            // Rebuilt on the new text and limited to after the inserted value, so the next search
            // starts past what was just filled in.
            m = re.matcher(url);
            m.region(matchEnd, url.length());
        }
        return url;
    }

    static URL appendQuery(URL url, String name, String value) {
        // The encoded name and value are added to the end of the URL's text and a new URL is
        // built; encoding or URL errors are rethrown unchecked.
        String query = url.getQuery();
        String str = query == null || query.length() == 0 ? "" : "";

        try {
            str += URLEncoder.encode(name.toString(), STRINGS[52]) + ""
                    + URLEncoder.encode(value.toString(), STRINGS[53]);
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }

        try {
            return new URL(url.toString() + str);
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Collect the URLs resolved by key criteria in this condition and its
     * sub-conditions.
     */
    public Set<String> getNames(EvaluationContext ctx) {
        // A fresh set per call; it may be empty, and it throws if a key criterion has no template.
        HashSet<String> names = new HashSet<String>();
        collectNames(names, ctx);
        return names;
    }

    /**
     * Each find() on this pattern yields the next version part, which compareVersions parses with
     * Integer.parseInt.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Compares versions part by part, counting a missing part as 0. Example: if v1 gives the parts
     * 1, 2 and v2 gives 1, 2, 0, the first two rounds tie and the third compares 0 with 0, so the
     * result is 0. With parts 1, 10 against 1, 9 the second round returns 1.
     */
    static int compareVersions(String v1, String v2) {
        Matcher v1Matcher = versionPattern.matcher(v1);
        Matcher v2Matcher = versionPattern.matcher(v2);

        boolean v1NotEnded = true;
        boolean v2NotEnded = true;

        // Runs until both sides are used up; the shorter side contributes zeros meanwhile.
        while (v1NotEnded || v2NotEnded) {
            int v1Num = 0;
            v1NotEnded = v1Matcher.find();
            if (v1NotEnded) {
                // A part too large for an int throws NumberFormatException, which compareStrings
                // turns into null.
                v1Num = Integer.parseInt(v1Matcher.group());
            }

            int v2Num = 0;
            v2NotEnded = v2Matcher.find();
            if (v2NotEnded) {
                v2Num = Integer.parseInt(v2Matcher.group());
            }

            if (v1Num < v2Num) {
                return -1;
            } else if (v1Num > v2Num) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * IN_LIST and NOT_IN_LIST: a definite match returns at once, while null entries and undecided
     * comparisons leave the result undecided unless a later entry matches. Example: "a" against
     * [null, "a"] is true; "a" against [null, "b"] is null, so NOT_IN_LIST is also null, not true.
     */
    private Boolean evaluateAnyOf(Object conditionValue, boolean compareAsVersions) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }

        List<Object> compositeValue = (List<Object>) value;

        if (conditionValue == null) {
            Log.warnUnexpected(TAG, STRINGS[39]);
            return null;
        }

        Log.verbose(TAG, STRINGS[34]
                + operatorName(operator)
                + STRINGS[35]
                + conditionValue
                + STRINGS[38]
                + compositeValue);

        // Starts as false, meaning no match found so far; null records that some entry could not
        // be compared.
        Boolean ret = false;
        for (Object ref : compositeValue) {
            if (ref == null) {
                ret = null;
                Log.verbose(TAG, STRINGS[36]
                        + conditionValue
                        + STRINGS[32]);
                continue;
            }

            //Try an exact match before the typed comparison
            if (conditionValue.equals(ref)) {
                ret = true;
                Log.verbose(TAG, STRINGS[33]
                        + conditionValue
                        + STRINGS[37]
                        + ref);
                break;
            }

            // Compares each entry with EQUALS, so a number context value matches a numeric string
            // entry.
            Boolean result = compareValues(conditionValue, Operator.EQUALS, ref, compareAsVersions);
            if (result == null) {
                ret = null;
                continue;
            } else if (result) {
                ret = true;
                break;
            }
        }

        if (ret == null) {
            return null;
        }
        // Only a definite result is negated; an undecided one was returned above as null.
        if (operator == Operator.NOT_IN_LIST) {
            return !ret;
        }
        if (operator == Operator.IN_LIST) {
            return ret;
        }
        return null;
    }

    /**
     * True when the context's set and the expected set share at least one string; the context
     * value must be a Set<String>.
     */
    private Boolean evaluateSetIntersects(Object conditionValue) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }

        if (this.value == null) {
            return null;
        }

        Set<String> compositeValue = (Set<String>) value;
        if (conditionValue == null) {
            Log.warnUnexpected(TAG, STRINGS[56]);
            return null;
        }

        Log.verbose(TAG, STRINGS[57]
                + operatorName(operator)
                + STRINGS[55]
                + conditionValue
                + STRINGS[54]
                + compositeValue);

        Set<String> conditionSet = (Set<String>) conditionValue;
        // Copies the expected set, so retainAll does not change the stored unmodifiable set.
        Set<String> intersection = new HashSet<String>(compositeValue);
        intersection.retainAll(conditionSet); //Keep only the values that are in both sets
        return new Boolean((!intersection.isEmpty()));
    }

    /**
     * True as soon as one map in the context's list compares as at least the expected map; an
     * empty list gives false.
     */
    private Boolean evaluateObjectMatch(Object conditionValue) {
        if (valueType != ValueType.OBJECT) {
            throw new IllegalStateException();
        }

        if (operator != Operator.MATCHES_OBJECT) {
            Log.warnInvalid(TAG, STRINGS[30] + operator);
            return null;
        } else {
            if (this.value == null) {
                return null;
            }

            Map<String, String> objMap = (Map<String, String>) value;

            List<Map<String, String>> compositeValue = (List<Map<String, String>>) conditionValue;
            if (conditionValue == null) {
                Log.warnUnexpected(TAG, STRINGS[31]);
                return null;
            }

            Log.verbose(TAG, STRINGS[27]
                    + operatorName(operator)
                    + STRINGS[29]
                    + conditionValue
                    + STRINGS[28]
                    + objMap);

            // The expected map is the left side of each comparison, and a fresh CompareOptions is
            // used for every element.
            ObjectComparator objValue = new ObjectComparator(objMap);

            for (Map<String, String> ref : compositeValue) {
                ObjectComparator objRef = new ObjectComparator(ref);

                CompareOptions options = new CompareOptions();

                // What counts as a match is decided by ObjectComparator.compare; any result of 0
                // or more is taken as a match.
                if (objValue.compare(objRef, options) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Combines nested conditions using three-valued logic; a null child is treated the same as a
     * child that evaluates to null.
     */
    private Boolean evaluateComposite(EvaluationContext ctx) {
        if (valueType != ValueType.COMPOSITE) {
            throw new IllegalStateException();
        }

        if (this.value == null) {
            return null;
        }

        List<TargetingCondition> compositeValue = (List<TargetingCondition>) value;
        // An empty composite is undecided, not vacuously true or false.
        if (compositeValue.size() < 1) {
            // Condition value size must be greater than 0.
            Log.debug(TAG, STRINGS[44]);
            return null;
        }

        // AND: any false decides false at once; otherwise any undecided child makes the whole
        // undecided. Example: [true, null, false] is false, and [true, null] is null.
        if (operator == Operator.AND) {
            boolean hasNull = false;
            for (TargetingCondition entry : compositeValue) {
                if (entry == null) {
                    hasNull = true;
                    continue;
                }

                Boolean ret = entry.evaluate(ctx);
                if (ret == null) {
                    hasNull = true;
                    continue;
                } else if (ret == false) {
                    return false;
                }
            }

            if (hasNull) {
                return null;
            } else {
                return true;
            }
        } else if (operator == Operator.OR) {
            // OR mirrors AND: any true decides true at once; otherwise any undecided child makes
            // the whole null.
            boolean hasNull = false;
            for (TargetingCondition entry : compositeValue) {
                if (entry == null) {
                    hasNull = true;
                    continue;
                }

                Boolean ret = entry.evaluate(ctx);
                if (ret == null) {
                    hasNull = true;
                    continue;
                } else if (ret) {
                    return true;
                }
            }

            if (hasNull) {
                return null;
            } else {
                return false;
            }
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child; a null child or an undecided one stays null.
            if (compositeValue.size() != 1) {
                Log.error(TAG, STRINGS[45]);
                return null;
            } else {
                TargetingCondition entry = compositeValue.get(0);
                if (entry == null) {
                    return null;
                }

                Boolean ret = entry.evaluate(ctx);
                if (ret == null) {
                    return null;
                }
                return !ret;
            }
        } else if (operator == Operator.UNKNOWN || operator == Operator.KNOWN) {
            // KNOWN and UNKNOWN need exactly one child and always give a definite answer: whether
            // that child could be decided.
            if (compositeValue.size() != 1) {
                Log.error(TAG, STRINGS[42]
                        + operatorName(operator)
                        + STRINGS[43]);
                return null;
            } else {
                TargetingCondition entry = compositeValue.get(0);
                if (entry == null) {
                    //The sub-condition cannot be evaluated
                    if (operator == Operator.UNKNOWN) {
                        return true;
                    } else {
                        return false;
                    }
                }

                Boolean ret = entry.evaluate(ctx);
                if (ret == null) {
                    //The sub-condition cannot be evaluated
                    if (operator == Operator.UNKNOWN) {
                        return true;
                    } else {
                        return false;
                    }
                }
                //The sub-condition could be evaluated
                return operator != Operator.UNKNOWN;
            }
        } else {
            return null;
        }
    }

    /**
     * The expected value names the property, or, for the operator-validity checks, is the operator
     * string to check.
     */
    private Boolean evaluateProperty(ValueLookup lookup) {
        // A string value names the property to check.
        if ((value != null) && (value instanceof String)) {
            if (operator == Operator.IS_NULL) {
                return lookupValue((String) value, lookup) == null;
            } else if (operator == Operator.IS_NOT_NULL) {
                return lookupValue((String) value, lookup) != null;
            } else if (operator == Operator.EXISTS) {
                return hasKey((String) value, lookup);
            } else if (operator == Operator.NOT_EXISTS) {
                return !hasKey((String) value, lookup);
            } else if (operator == Operator.VALID_OPERATOR) {
                // Checks whether the value parses as an operator; parseOperator also logs when it
                // does not.
                Operator type = parseOperator((String) value);
                return (type != Operator.INVALID);
            } else if (operator == Operator.INVALID_OPERATOR) {
                Operator type = parseOperator((String) value);
                return (type == Operator.INVALID);
            }
            Log.warn(TAG, STRINGS[82] + operatorName(operator));
            return null;
        }

        // Without a string value, the result is fixed per operator.

        if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS) {
            return Boolean.TRUE;
        } else if (operator == Operator.INVALID_OPERATOR) {
            // With no property name there is nothing to find, so the "absent" and "invalid" checks
            // are true and their opposites below are false.
            return Boolean.TRUE;
        } else if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS || operator == Operator.VALID_OPERATOR) {
            return Boolean.FALSE;
        }
        Log.warn(TAG, STRINGS[81] + operatorName(operator));
        return null;
    }

    /**
     * Return the criterion's current value for the given context.
     */
    private Object resolveValue(EvaluationContext ctx) {
        // Guard: only value types that compare against a criterion may ask for its value.
        if (valueType != ValueType.SINGLE
            && valueType != ValueType.LIST
            && valueType != ValueType.OBJECT
            && valueType != ValueType.SET)
        {
            throw new IllegalStateException(STRINGS[46]);
        }

        Object ret = criterion.getValue(ctx);
        if (ret == null) {
            // A missing value is reported to the criterion, but the null is still returned, which
            // makes evaluate give null.
            criterion.handleMissingValue();
        }

        return ret;
    }

    /**
     * Gives null both when the key is absent and when the lookup throws, so IS_NULL treats both of
     * these as null.
     */
    private static Object lookupValue(String name, ValueLookup lookup) {
        if (!hasKey(name, lookup)) {
            return null;
        }

        Object retVal = null;
        try {
            retVal = lookup.getValue(name);
            if (retVal == null) {
                Log.debug(TAG, STRINGS[8] + name);
            }
        } catch (RuntimeException e) {
            Log.exception(TAG, STRINGS[10] + name, e);
            Log.debug(TAG, STRINGS[9] + name);
            return null;
        }

        return retVal;
    }

    /**
     * Logs each miss at debug level before returning it.
     */
    private static boolean hasKey(String name, ValueLookup lookup) {
        boolean hasIt = lookup.hasValue(name);
        if (!hasIt) {
            Log.debug(TAG, STRINGS[5] + name + STRINGS[6]);
        }
        return hasIt;
    }

    /**
     * Given an operator string, return the Operator enum.
     *
     * If the operator isn't recognized, Operator.INVALID is returned.
     */
    static Operator parseOperator(String operatorString) {
        // Never returns null for unknown text; INVALID is returned and a warning is logged.
        Operator op = Operator.fromString(operatorString);
        if (op == Operator.INVALID) {
            Log.warnInvalid(TAG, STRINGS[40] + operatorString + STRINGS[41]);
        }
        return op;
    }

    /**
     * Translate the operator to a string.
     */
    static String operatorName(Operator op) {
        // Still returns the enum's text for INVALID; the warning only flags it.
        if (op == Operator.INVALID) {
            Log.warn(TAG, STRINGS[47] + op + STRINGS[48]);
        }
        return op.toString();
    }

    /**
     * Return the ValueType for the specified operator.
     */
    static ValueType valueTypeFor(Operator op) {
        // Falls back to INVALID instead of null, so callers can compare the result without a null
        // check.
        if (operatorTypes.containsKey(op)) {
            return operatorTypes.get(op);
        }
        Log.warn(TAG, STRINGS[49] + op + STRINGS[50]);
        return ValueType.INVALID;
    }

    /**
     * Returns an entry of the string table (the JSON keys the criteria are read under).
     */
    static String string(int index) {
        // Lets other classes read the same table by index; an index outside the table throws
        // ArrayIndexOutOfBoundsException.
        return STRINGS[index];
    }

    /**
     * Decodes a string stored in XOR-encoded form.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key repeats every five characters, chosen by position modulo 5; applying the
            // same XOR again gives back the input.
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal table strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Rethrows the given exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged even when it is
        // checked; callers write throw sneakyThrow(e) so the compiler knows the statement cannot
        // complete.
        throw (T) thrown;
    }
}
