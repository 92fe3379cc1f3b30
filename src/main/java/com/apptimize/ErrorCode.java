/*
 * Enum with a single value: VARIABLE_MISMATCH is the only error kind defined.
 */
package com.apptimize;

/**
 * Errors the SDK reports about the app's use of its API.
 */
public enum ErrorCode {
    VARIABLE_MISMATCH
}
