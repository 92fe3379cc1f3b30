/*
 * Looks up a declared method of any visibility by walking from the class up its superclass chain,
 * and returns the first match after making it accessible.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Finds methods by name, declared by the class or one of its superclasses.
 */
final class Reflect {
    static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod also finds non-public methods that getMethod would miss.
                // Interfaces are not on this chain, so their methods are not searched.
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Thrown only after the whole chain has been searched; the message names the starting
        // class.
        throw new NoSuchMethodException(type.getName() + '.' + name);
    }
}
