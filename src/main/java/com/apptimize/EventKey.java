/*
 * Plain enum of attribute scopes; the constants carry no values or behaviour.
 */
package com.apptimize;

/**
 * Scopes under which attributes are stored in the {@link AttributeStore}.
 */
public enum EventKey {
    CUSTOMER,
    SYSTEM,
    SETTINGS,
    ENROLLMENT,
    USER,
    USER_PROPERTIES,
    USER_HISTORY,
    USER_SESSION
}
