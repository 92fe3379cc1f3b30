package com.apptimize;

/**
 * Reads the declaration of an {@link ApptimizeVar} for the SDK.
 */
final class VariableAccessor {
    private VariableAccessor() {
    }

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
    static String getDefaultStringValue(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    /** The current value as text, or null when it has none. */
    static String getValue(ApptimizeVar<?> var) {
        Object value = var.value();
        return value == null ? null : String.valueOf(value);
    }
}
