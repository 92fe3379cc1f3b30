/*
 * Collects name-to-method bindings for one target object, then hands them, together with settings,
 * to a Bridge.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds names to methods of a target and builds the {@link Bridge} that mirrors their calls.
 */
class ReflectionBuilder {
    final Object target;
    /**
     * Keeps insertion order. Registering a name again replaces its method but keeps the name's
     * original position.
     */
    final Map<String, Method> methods = new LinkedHashMap<String, Method>();

    ReflectionBuilder(Object target) {
        this.target = target;
    }

    ReflectionBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    Bridge build(Settings settings) {
        return new Bridge(target, methods, settings);
    }
}
