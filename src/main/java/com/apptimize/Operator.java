/*
 * Fixed set of targeting operators, plus INVALID for any name that is not in the set.
 */
package com.apptimize;

/**
 * The operators of a {@link TargetingCondition}. The wire name of an operator is its
 * {@link #toString()}; {@link #fromString(String)} reads it back.
 */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    MATCHES_OBJECT,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    UNKNOWN,
    KNOWN,
    IS_NULL,
    IS_NOT_NULL,
    EXISTS,
    NOT_EXISTS,
    VALID_OPERATOR,
    INVALID_OPERATOR,
    INVALID;

    /**
     * Returns the operator whose wire name is the given string, or {@link #INVALID}
     * when there is none.
     */
    public static Operator fromString(String name) {
        if (name == null) {
            return INVALID;
        }
        // A linear, case-sensitive scan comparing toString, which here is the constant's name:
        // "LESS_THAN" gives LESS_THAN, and "less_than" gives INVALID.
        for (Operator op : values()) {
            // INVALID is skipped, so the string "INVALID" reaches the final return and still gives
            // INVALID.
            if (op != INVALID && op.toString().equals(name)) {
                return op;
            }
        }
        return INVALID;
    }
}
