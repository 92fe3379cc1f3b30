/*
 * Checked IO exception that carries a message and no cause.
 */
package com.apptimize;

import java.io.IOException;

public class IoFailureException extends IOException {
    public IoFailureException(final String message) {
        super(message);
    }
}
