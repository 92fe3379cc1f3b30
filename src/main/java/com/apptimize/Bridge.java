/*
 * Links one target object to its copies in other processes through name-to-method bindings.
 * Outgoing calls and checksums go through whichever verifier is current when they are sent, and
 * are dropped when there is none. Incoming calls arrive at apply, which looks up the method by
 * name and invokes it reflectively on the target. Each bridge registers itself with
 * ConnectionVerifier when it is built, and getKey lets the copies in different processes match
 * each other.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Mirrors the calls made on one object to its copies in the app's other processes.
 * <p>
 * {@link #send} broadcasts the name of a bound method, its arguments and the checksum of the
 * sender's state after the call through the {@link ConnectionVerifier} of this process.
 * A receiving copy whose checksum differs reports the mismatch and applies the call.
 * </p>
 */
class Bridge {
    static final String tag = Bridge.class.getSimpleName();

    /** Receiver of the events read by the hook handlers that report through this bridge. */
    interface Sink {
        void report(String name, EventData source, Map<String, Object> properties);

        void reportProperty(EventKey type, String key, String value);
    }

    final Object target;
    final Settings settings;
    private final Map<String, Method> methods;
    Sink sink;

    Bridge(Object target, Map<String, Method> methods, Settings settings) {
        this.target = target;
        // The bindings are copied, so later changes to the caller's map do not reach this bridge.
        this.methods = new HashMap<String, Method>(methods);
        this.settings = settings;
        // Registration is the last step, so all fields are already set when the verifier first
        // sees this bridge.
        ConnectionVerifier.register(this);
    }

    /** Key under which the copies of one object find each other in every process. */
    String getKey() {
        // Built from runtime class names only, so it is the same in every process. For example, a
        // plain Bridge over a target of class Foo in the default package gives
        // "com.apptimize.Bridge/Foo".
        return getClass().getName() + '/' + target.getClass().getName();
    }

    /** Broadcasts the call of the method bound to <code>name</code>, made here with <code>args</code>. */
    void send(String name, long checksum, Object... args) {
        ConnectionVerifier verifier = ConnectionVerifier.current();
        if (verifier != null) {
            verifier.broadcastCall(this, name, checksum, args);
        }
    }

    /** Broadcasts only the checksum of this copy, so the others can check theirs. */
    void sendChecksum(long checksum) {
        ConnectionVerifier verifier = ConnectionVerifier.current();
        if (verifier != null) {
            verifier.broadcastChecksum(getKey(), checksum);
        }
    }

    /** Checksum of the state of this copy, or null if the target keeps none. */
    Long localChecksum() {
        // Checksummable is tested first, so a target that implements both interfaces reports its
        // Checksummable value.
        if (target instanceof Checksummable) {
            return ((Checksummable) target).getChecksum();
        }
        if (target instanceof StringSetStore) {
            return ((StringSetStore) target).getChecksum();
        }
        return null;
    }

    /** Applies a call received from another copy. */
    void apply(String name, Object[] args) {
        Method method = methods.get(name);
        if (method == null) {
            Logger.warn(tag, name);
            return;
        }
        try {
            // Lets bound methods that are not public be invoked.
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.warn(tag, name, e);
        } catch (InvocationTargetException e) {
            // The method's own exception is logged rather than the reflective wrapper. An argument
            // mismatch thrown by invoke is not caught and reaches the caller.
            Logger.warn(tag, name, e.getCause());
        }
    }
}
