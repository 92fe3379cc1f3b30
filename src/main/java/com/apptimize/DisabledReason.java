/*
 * Holds one free-form reason string and never changes it; toString returns it exactly as given,
 * including null.
 */
package com.apptimize;

/**
 * Why method hooking was turned off on this device; recorded with {@link Keys#HOOKING_DISABLED}.
 */
public class DisabledReason {
    private final String reason;

    public DisabledReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
