/*
 * Collects name-to-Method bindings for one target through chained bind calls; build then wraps the
 * target, the bindings and the settings in an OwnerBridge.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds names to methods of a target and builds the {@link OwnerBridge} that sends their calls to the owner.
 */
class MethodBinder {
    final Object target;
    /**
     * Keeps insertion order; binding a name again replaces its method but keeps the name in its
     * first position.
     */
    final Map<String, Method> methods = new LinkedHashMap<String, Method>();

    MethodBinder(Object target) {
        this.target = target;
    }

    MethodBinder bind(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    OwnerBridge build(Settings settings) {
        return new OwnerBridge(target, methods, settings);
    }
}
