/*
 * Unchecked exception type, created either bare or wrapping a cause.
 */
package com.apptimize;

public class ApptimizeRuntimeException extends RuntimeException {
    public ApptimizeRuntimeException() {
    }

    public ApptimizeRuntimeException(final Throwable t) {
        super(t);
    }
}
