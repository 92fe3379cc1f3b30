/*
 * Always returns EventKey.CUSTOMER; no state or input affects the result.
 */
package com.apptimize;

/**
 * Scope of the attributes whose keys the live session reports: those the customer sets.
 */
final class KeySource {
    static EventKey current() {
        return EventKey.CUSTOMER;
    }
}
