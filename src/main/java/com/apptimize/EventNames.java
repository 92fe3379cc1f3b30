/*
 * getLabel indexes the table by ordinal, so the table needs one entry per constant in declaration
 * order; a constant without one throws ArrayIndexOutOfBoundsException.
 */
package com.apptimize;

/**
 * Kinds of events in the event stream. Each kind has a label (its name on the wire), taken from
 * the string table below (entries kept empty).
 */
public enum EventNames {
    COUNT,
    TIMED,
    VARIANT,
    LIST,
    STRING_REQUEST,
    TIME_RANGE,
    REPORT,
    UNKNOWN;

    private static final String[] labels = {"", "", "", "", "", "", "", ""};

    public String getLabel() {
        return labels[ordinal()];
    }
}
