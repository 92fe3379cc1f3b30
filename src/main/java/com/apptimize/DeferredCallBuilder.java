/*
 * Collects name-to-method bindings through withMethod, which returns the builder so calls can be
 * chained, then build hands the inherited target and method map to a new DeferredCall.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builder of a {@link DeferredCall}.
 */
class DeferredCallBuilder extends ReflectionBuilder {
    DeferredCallBuilder(Object target) {
        super(target);
    }

    DeferredCallBuilder withMethod(String name, Method method) {
        register(name, method);
        return this;
    }

    @Override
    DeferredCall build(Settings settings) {
        return new DeferredCall(target, methods, settings);
    }
}
