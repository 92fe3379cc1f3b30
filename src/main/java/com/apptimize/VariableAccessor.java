/*
 * Static helpers that read an ApptimizeVar's declared name, type, default and nested type, and
 * resolve its current value from the SDK's state.
 */
package com.apptimize;

/**
 * Reads the declaration of an {@link ApptimizeVar} for the SDK.
 */
final class VariableAccessor {
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    /** Element type of a list or map variable; null for a single value. */
    static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    /** The current value as text, or null when it has none; read without enrolling the user in its test. */
    static String getValue(ApptimizeVar<?> var) {
        // Precedence: an entry in Apptimize.variables wins. Next comes the engine's variable, used
        // only when an SDK instance exists and the value does not use the default. Otherwise the
        // declared default applies. With no instance and no entry, for example, the result is the
        // default.
        ExperimentController controller = Apptimize.instance;
        VariableValue variant = controller == null ? null : controller.getEngine().getVariable(var.name);
        Object value = Apptimize.variables.containsKey(var) ? Apptimize.variables.get(var)
                : variant != null && !variant.usesDefault() ? variant.getValue() : var.defaultValue;
        // String.valueOf turns non-text values into text, for example 3 becomes "3". A null value
        // stays null rather than becoming "null".
        return value == null ? null : String.valueOf(value);
    }
}
