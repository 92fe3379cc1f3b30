/*
 * Collects name-to-method bindings for one target, then hands the target, the bindings and the
 * settings to a new BitmapFetcher.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds names to methods of a target and builds the {@link BitmapFetcher} that mirrors their calls.
 */
class BitmapFetcherBuilder {
    final Object target;
    /**
     * A LinkedHashMap keeps the order of first binding; binding a name again replaces its method
     * but keeps its place.
     */
    final Map<String, Method> methods = new LinkedHashMap<String, Method>();

    BitmapFetcherBuilder(Object target) {
        this.target = target;
    }

    BitmapFetcherBuilder bind(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    BitmapFetcher withSettings(Settings settings) {
        return new BitmapFetcher(target, methods, settings);
    }
}
