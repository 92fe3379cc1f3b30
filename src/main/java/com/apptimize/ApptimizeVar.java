/*
 * Describes one app variable and resolves its value. The constructor turns the int type code into
 * a wire name through the types table and registers the new instance with VariableRegistry.
 * Because of this, every create call registers another variable. value() checks three sources in
 * order: values set through the SDK, the running controller, then the default.
 */
package com.apptimize;

/**
 * A dynamic variable of the app: its name, type and default value. {@link #value()} gives the value
 * the user's variant sets, or the default. Variables made here are registered for the dashboard.
 *
 * @param <T> type of the value
 */
public class ApptimizeVar<T> {
    // wire names of the variable types (string table, entries kept empty)
    private static final String[] types = {"", "", "", "", "", ""};
    /**
     * Indexes into types, used for both type and nestedType; an index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int STRING = 0;
    static final int INTEGER = 1;

    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    ApptimizeVar(String name, int type, Integer nestedType, T defaultValue) {
        this.name = name;
        this.type = types[type];
        // Scalar variables pass null here and keep a null nestedType.
        this.nestedType = nestedType == null ? null : types[nestedType];
        this.defaultValue = defaultValue;
        // Registration happens inside the constructor, so each instance is registered before the
        // factory method returns it.
        VariableRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, STRING, null, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, INTEGER, null, defaultValue);
    }

    /**
     * The current value: a value set for this variable through the SDK, else the value of the
     * user's variant, else the default (also before the SDK is set up).
     */
    @SuppressWarnings("unchecked")
    public T value() {
        // Uses containsKey, so a variable explicitly set to null returns null rather than the
        // variant value or the default.
        if (Apptimize.variables.containsKey(this)) {
            return (T) Apptimize.variables.get(this);
        }
        ExperimentController controller = Apptimize.instance;
        // The instance is null before setup, so the default is returned.
        if (controller == null) {
            return defaultValue;
        }
        return controller.getVariableValue(this);
    }

    /** Sets the value of this variable for this run (on the SDK thread). */
    public void setValue(T value) {
        new SetVariableTask(this, value).run();
    }
}
