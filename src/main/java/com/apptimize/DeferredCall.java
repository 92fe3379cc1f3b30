/*
 * Thin layer over the Bridge base class: the constructor passes the target, the method table and
 * the settings straight up, and both methods only forward to the inherited send and sendChecksum.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * {@link Bridge} in the form the string-set cache uses it.
 */
class DeferredCall extends Bridge {
    DeferredCall(Object target, Map<String, Method> methods, Settings settings) {
        super(target, methods, settings);
    }

    /** Broadcasts the call of the method bound to <code>name</code>. */
    void invoke(String name, long checksum, Object[] args) {
        send(name, checksum, args);
    }

    /** Broadcasts the current checksum, so the other copies can check theirs. */
    void schedule(long checksum) {
        sendChecksum(checksum);
    }
}
