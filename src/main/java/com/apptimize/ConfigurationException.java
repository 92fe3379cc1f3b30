/*
 * Unchecked, so it can leave methods that do not declare it. The second constructor keeps the
 * underlying cause.
 */
package com.apptimize;

/**
 * A visual change that does not fit the view or drawable it is applied to.
 */
public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
