/*
 * Bridge subclass that sends a named call on with a fixed 0L second argument, and runs incoming
 * calls only where the settings are enabled.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * {@link Bridge} in the form the experiment manager uses it: a call to a bound method made in a
 * process that doesn't own the SDK's state is sent to the other processes, and only the process
 * that owns the state (its settings are enabled) makes it.
 */
class OwnerBridge extends Bridge {

    OwnerBridge(Object target, Map<String, Method> methods, Settings settings) {
        super(target, methods, settings);
    }

    /** Sends the call of the method bound to the name, with the given arguments, to the owner. */
    void sendToOwner(final String name, final Object... args) {
        send(name, 0L, args);
    }

    @Override
    void apply(String name, Object[] args) {
        // With settings disabled the call is skipped, so only the enabled process changes the
        // target.
        if (settings.isEnabled()) {
            super.apply(name, args);
        }
    }
}
