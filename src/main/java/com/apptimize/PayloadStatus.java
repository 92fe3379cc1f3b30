/*
 * Three read-only questions about the payload currently being walked.
 */
package com.apptimize;

/**
 * State of the payload being walked.
 */
public interface PayloadStatus {
    boolean conditionsHold();

    boolean isUndecided();

    boolean isComplete();
}
