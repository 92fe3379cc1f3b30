/*
 * Base source whose name is resolved from the instance itself. Because this happens in a field
 * initializer, it runs before any subclass constructor body.
 */
package com.apptimize;

public abstract class NamedProvider<E> implements Source<E> {
    private String name = NameResolver.resolveName(this);
    public static int instances = 0;

    public String getName() {
        return name;
    }
}
