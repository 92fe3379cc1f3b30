/*
 * Keeps one map per EventKey scope, all created up front, so no lookup ever finds a missing scope.
 * Every method synchronizes on the store. Reads hand out copies, so callers never hold the live
 * maps. Group reads merge the scopes of an AttributeGroup in its listed order.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe store of attribute maps, one per {@link EventKey} scope.
 */
public class AttributeStore {

    private final Map<EventKey, Map<String, Object>> scopes = new EnumMap<>(EventKey.class);

    public AttributeStore() {
        // Filling every key here is why get, clear and putAll can use scopes.get(scope) without a
        // null check.
        for (EventKey key : EventKey.values()) {
            scopes.put(key, new HashMap<String, Object>());
        }
    }

    /**
     * Stores all the given attributes under the scope.
     * @return true if any stored value changed
     */
    public synchronized boolean putAll(EventKey scope, Map<String, Object> attributes) {
        Map<String, Object> current = scopes.get(scope);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            boolean present = current.containsKey(entry.getKey());
            // Every entry is written, whether or not its value changed.
            Object old = current.put(entry.getKey(), entry.getValue());
            // A change is a new key or an unequal value: with {a=1} stored, putting {a=1, b=null}
            // returns true because b is new, while putting {a=1} again returns false.
            if (!present || (old == null ? entry.getValue() != null : !old.equals(entry.getValue()))) {
                changed = true;
            }
        }
        return changed;
    }

    public synchronized Object get(EventKey scope, String key) {
        return scopes.get(scope).get(key);
    }

    public synchronized void clear(EventKey scope) {
        scopes.get(scope).clear();
    }

    public synchronized Map<String, Object> getScope(EventKey scope) {
        return new HashMap<>(scopes.get(scope));
    }

    public synchronized Map<String, Object> getAttributes(AttributeGroup group) {
        Map<String, Object> result = new HashMap<>();
        for (EventKey key : group.getScopes()) {
            // Scopes merge in the group's order, so for a key present in both USER and
            // USER_SESSION the USER_SESSION value wins.
            result.putAll(scopes.get(key));
        }
        return result;
    }

    /**
     * The lock is reentrant, so calling the synchronized getAttributes while already holding it is
     * fine.
     */
    public synchronized Map<String, Object> getDeviceAttributes() {
        return getAttributes(AttributeGroup.DEVICE);
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return getAttributes(AttributeGroup.USER);
    }

    /**
     * @return every attribute of every scope, with its value as a string
     */
    public synchronized Map<String, String> getAllAttributes() {
        Map<String, String> result = new HashMap<>();
        for (Map<String, Object> scope : scopes.values()) {
            for (Map.Entry<String, Object> entry : scope.entrySet()) {
                // EnumMap iterates in EventKey declaration order, so a key found in several scopes
                // keeps the last scope's value. A null value becomes the string "null".
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }
}
