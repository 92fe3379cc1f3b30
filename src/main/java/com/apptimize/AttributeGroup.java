/*
 * Maps each group to the fixed list of EventKey scopes it covers. The lists are unmodifiable and
 * shared by all callers, and their order decides which scope wins when AttributeStore merges them.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Groups of attribute scopes: the ones kept for the device and the ones that belong to the current user
 * (cleared when the user changes).
 */
public enum AttributeGroup {
    DEVICE(EventKey.SYSTEM, EventKey.SETTINGS, EventKey.ENROLLMENT),
    USER(EventKey.CUSTOMER, EventKey.USER, EventKey.USER_PROPERTIES, EventKey.USER_HISTORY, EventKey.USER_SESSION);

    private final List<EventKey> scopes;

    AttributeGroup(EventKey... scopes) {
        // The wrapper stops callers of getScopes from changing a group's scopes.
        this.scopes = Collections.unmodifiableList(Arrays.asList(scopes));
    }

    public List<EventKey> getScopes() {
        return scopes;
    }
}
