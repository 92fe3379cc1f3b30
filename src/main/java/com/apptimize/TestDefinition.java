/*
 * Test variable whose value also carries a method name. Name, type, value and usesDefault go to
 * the VariableValue base, and toJson extends the base's JSON object with the method name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code-block test variable: names the method of the app's test object that the variant runs.
 */
public class TestDefinition extends VariableValue {
    private final String methodName;

    public TestDefinition(final String methodName, final String name, final boolean usesDefault,
                          final String type, final Object value) {
        super(name, type, value, usesDefault);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    protected int getKind() {
        // TEST comes from the base type and marks this value as a code-block test to code that
        // checks the kind.
        return TEST;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        // The key comes from the base class's KEYS table, and the base JSON object is extended in
        // place rather than replaced.
        json.put(KEYS[5], methodName);
        return json;
    }
}
