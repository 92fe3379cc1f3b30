/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.apptimize;

/**
 * Thrown when the SDK's properties hold an unknown key or a value that cannot be used.
 */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
