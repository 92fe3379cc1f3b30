/*
 * Two-way mapping between source and target values; sourceType and targetType name the classes
 * involved.
 */
package com.apptimize;

/**
 * Converts between the type a view property is stored as (source) and the type the
 * view takes (target).
 */
public interface Converter<S, T> {
    S toSource(T target);

    T toTarget(S source);

    Class<S> sourceType();

    Class<T> targetType();
}
