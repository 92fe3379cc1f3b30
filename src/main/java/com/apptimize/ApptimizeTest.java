/*
 * Declares only the baseline; variant methods are ordinary public no-argument methods of the
 * implementing class.
 */
package com.apptimize;

/**
 * A code-block test written by the app: {@link #baseline()} is the original code, and each variant
 * is a public method without parameters, found by name when the test runs.
 */
public interface ApptimizeTest {
    void baseline();
}
