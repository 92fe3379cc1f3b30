/*
 * Model entry for a dynamic variable's value. parse builds an entry from configuration JSON and
 * picks the concrete class by kind and value type; toJson writes the entry back under the same
 * keys, prefixed with its kind. usesDefault tells readers to ignore the stored value and use the
 * app's own default.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic variable's value in a configuration: name, type, value, and whether the app's
 * default applies instead.
 */
public class VariableValue extends ModelEntry {
    private final String name;
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    public VariableValue(final String name, final String type, final Object value, final boolean usesDefault) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }

    /**
     * toJson writes this as the entry's kind field.
     */
    protected int getKind() {
        return VARIABLE;
    }

    /**
     * Chooses the class: TEST builds a TestDefinition, which also reads an extra required string
     * field. Otherwise a String value gives a StringVariable and any other value a plain
     * VariableValue.
     */
    static VariableValue parse(final int kind, final JSONObject json) throws JSONException {
        // The name is required, and getString throws when it is missing. The type defaults to null
        // and usesDefault to false.
        final String name = json.getString(KEYS[1]);
        final String type = json.optString(KEYS[2], null);
        // A missing value field gives null. A present one goes through JsonHelper.convert before
        // the String check below.
        final Object value = json.has(KEYS[3]) ? JsonHelper.convert(json.get(KEYS[3])) : null;
        final boolean usesDefault = json.optBoolean(KEYS[4]);
        if (kind == TEST) {
            return new TestDefinition(json.getString(KEYS[5]), name, usesDefault, type, value);
        }
        if (value instanceof String) {
            return new StringVariable(name, type, (String) value, usesDefault);
        }
        return new VariableValue(name, type, value, usesDefault);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(KEYS[0], getKind());
        json.put(KEYS[1], name);
        json.put(KEYS[2], type);
        // Maps and lists are turned into JSON with JsonHelper.toJson before the put. Other values
        // go in unchanged, and a null value removes the field.
        if (value instanceof java.util.Map) {
            json.put(KEYS[3], JsonHelper.toJson((java.util.Map<?, ?>) value));
        } else if (value instanceof java.util.List) {
            json.put(KEYS[3], JsonHelper.toJson((java.util.List<?>) value));
        } else {
            json.put(KEYS[3], value);
        }
        json.put(KEYS[4], usesDefault);
        return json;
    }
}
