/*
 * Provider whose name is computed once, at construction, by NameResolver.resolveName(this) and
 * then returned unchanged.
 */
package com.apptimize;

/**
 * The {@link Provider} that {@link Providers#create()} gives: named by {@link NameResolver}.
 */
public class DefaultProvider implements Provider {
    private final String name = NameResolver.resolveName(this);

    @Override
    public String getName() {
        return name;
    }
}
