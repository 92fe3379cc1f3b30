/*
 * VariableValue whose value is a string.
 */
package com.apptimize;

/**
 * A variable whose value is a string.
 */
public class StringVariable extends VariableValue {
    public StringVariable(final String name, final String type, final String value, final boolean usesDefault) {
        super(name, type, value, usesDefault);
    }

    public String getStringValue() {
        // Throws ClassCastException if the stored value is not a String.
        return (String) getValue();
    }
}
