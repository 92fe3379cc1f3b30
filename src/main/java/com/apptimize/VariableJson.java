/*
 * JSON object filled in its constructor from a variable's name and type, plus a current value and
 * a default supplied by the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the dynamic-variable list sent to the live session: name, type, current and default value.
 */
class VariableJson extends JSONObject {
    VariableJson(EventReporter reporter, ApptimizeVar variable, String value, Object defaultValue) throws JSONException {
        put(keys[0], VariableAccessor.getName(variable));
        // String.valueOf turns a null type into the text "null" instead of leaving the field out.
        put(keys[1], String.valueOf(VariableAccessor.getType(variable)));
        put(keys[2], value);
        // A null default leaves this field out, because org.json's put with a null value removes
        // the key.
        put(keys[3], defaultValue);
    }

    private static final String[] keys = {"", "", "", ""};
}
