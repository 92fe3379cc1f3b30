/*
 * Checked exception with only a message; ModelEntry.parse throws it for an entry kind it does not
 * know.
 */
package com.apptimize;

/**
 * A value that the configuration refers to could not be found or read.
 */
public class LookupException extends Exception {
    public LookupException(String message) {
        super(message);
    }
}
