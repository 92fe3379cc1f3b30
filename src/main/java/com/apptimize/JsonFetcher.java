/*
 * Thin Bridge subclass: it passes the target, the name-to-method map and the settings to Bridge,
 * and adds log.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * {@link Bridge} in the form the image cache uses it.
 */
class JsonFetcher extends Bridge {
    JsonFetcher(Object target, Map<String, Method> methods, Settings settings) {
        super(target, methods, settings);
    }

    /** Broadcasts the call of the method bound to <code>name</code> to the other processes. */
    void log(String name, Object... args) {
        // When there is no local checksum, 0L is sent in its place.
        Long checksum = localChecksum();
        send(name, checksum != null ? checksum : 0L, args);
    }
}
