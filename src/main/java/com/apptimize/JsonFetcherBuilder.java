/*
 * Collects name-to-method bindings in insertion order, then passes them, with the target and the
 * settings, to a new JsonFetcher.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds names to methods of a target and builds the {@link JsonFetcher} that mirrors their calls.
 */
class JsonFetcherBuilder {
    final Object target;
    final Map<String, Method> methods = new LinkedHashMap<String, Method>();

    JsonFetcherBuilder(Object target) {
        this.target = target;
    }

    JsonFetcherBuilder bind(String name, Method method) {
        // Binding the same name twice keeps the later method, but the LinkedHashMap keeps the
        // position of the name's first binding.
        methods.put(name, method);
        return this;
    }

    JsonFetcher withSettings(Settings settings) {
        return new JsonFetcher(target, methods, settings);
    }
}
