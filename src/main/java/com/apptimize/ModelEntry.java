/*
 * Base of the configuration entries and the factory that reads them from JSON. The kind number
 * under KEYS[0] picks the subclass: variables and tests go to VariableValue.parse along with the
 * kind, and outcomes become an OutcomeEntry over the object under KEYS[1]. Entries are leaves of
 * the model tree and are visited through the ModelEntry overload.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a configuration: a variable value, a test definition or an outcome.
 * Also formats variable names for logs.
 */
public abstract class ModelEntry implements ModelNode, Jsonable {
    /**
     * Field names indexed by position: index 0 names the kind field and index 1 the outcome
     * object.
     */
    static final String[] KEYS = {"", "", "", "", "", ""};

    static final int VARIABLE = 0;
    static final int TEST = 1;
    static final int OUTCOME = 2;

    /**
     * Adds the outcomes this entry carries.
     */
    public void collectStyles(final List styles) {
    }

    @Override
    public boolean accept(final ModelVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ModelNode> getChildren() {
        return Collections.emptyList();
    }

    public static String format(final String name) {
        // String.valueOf makes a null name print as 'null' in quotes; "x" becomes 'x'.
        return '\'' + String.valueOf(name) + '\'';
    }

    public static String display(final String name) {
        return format(name);
    }

    /**
     * Joins the non-null parts of a qualified variable name.
     */
    public static String qualify(final String prefix, final String scope, final String name) {
        final StringBuilder builder = new StringBuilder();
        // Parts are joined with no separator: ("a", null, "b") gives "ab", and three nulls give an
        // empty string.
        for (String part : new String[]{prefix, scope, name}) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static ModelEntry parse(final JSONObject json, final ExecutionContext config) throws JSONException, LookupException {
        // getInt throws JSONException when the field is missing or is not a number.
        final int kind = json.getInt(KEYS[0]);
        switch (kind) {
            case VARIABLE:
            case TEST:
                return VariableValue.parse(kind, json);
            case OUTCOME:
                return new OutcomeEntry(Outcome.parse(json.getJSONObject(KEYS[1])));
            default:
                // The message is just the unknown kind, for example "7".
                throw new LookupException(String.valueOf(kind));
        }
    }
}
