/*
 * Enumeration of the shapes an expected value can take, INVALID included.
 */
package com.apptimize;

/**
 * The kind of expected value a {@link TargetingCondition} holds, as given by its operator.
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
