package com.apptimize;

/**
 * The kind of expected value a {@link Condition2} holds, as given by its operator.
 */
public enum ValueType {
    SINGLE,
    LIST,
    SET,
    OBJECT,
    COMPOSITE,
    PROPERTY,
    INVALID
}
