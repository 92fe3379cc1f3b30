/*
 * Carries no state, so every instance behaves the same and one can be shared.
 */
package com.apptimize;

/**
 * Options of {@link ObjectComparator#compare}. The callers use the defaults:
 * values are compared exactly, and a key the other object lacks is a mismatch.
 */
public class CompareOptions {
    public CompareOptions() {
    }
}
