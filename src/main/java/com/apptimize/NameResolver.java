/*
 * Names a provider by its runtime class alone; a null provider throws NullPointerException.
 */
package com.apptimize;

/**
 * Gives providers their display name: the simple name of their class.
 */
final class NameResolver {
    static String resolveName(Object provider) {
        return provider.getClass().getSimpleName();
    }
}
