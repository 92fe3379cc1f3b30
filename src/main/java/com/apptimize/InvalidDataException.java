/*
 * Checked exception carrying only a message, so callers must handle malformed data explicitly.
 */
package com.apptimize;

/**
 * Thrown when received data does not have the form the SDK needs.
 */
public class InvalidDataException extends Exception {
    private static final long serialVersionUID = 0L;

    public InvalidDataException(String message) {
        super(message);
    }
}
