/*
 * Two choices, REPLACE and MERGE, for combining new assignments with earlier ones.
 */
package com.apptimize;

/**
 * How new assignments relate to the previous ones.
 */
public enum UpdateKind {
    REPLACE,
    MERGE
}
