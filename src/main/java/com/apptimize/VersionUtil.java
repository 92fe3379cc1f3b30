/*
 * Null-aware equality: two nulls match, null against a value does not, and otherwise equals
 * decides.
 */
package com.apptimize;

/**
 * Compares the value of a render state with the one a change was made for.
 */
final class VersionUtil {
    static boolean matches(Object value, Object version) {
        return value == null ? version == null : value.equals(version);
    }
}
