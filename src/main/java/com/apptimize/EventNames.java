package com.apptimize;

/**
 * Kinds of events in the event stream.
 */
public enum EventNames {
    COUNT,
    TIMED,
    VARIANT,
    LIST,
    STRING_REQUEST,
    TIME_RANGE,
    REPORT,
    LEGACY,
    EXTENDED,
    UNKNOWN;

    public String getLabel() {
        return name();
    }
}
