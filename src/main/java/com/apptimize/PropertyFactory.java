/*
 * Static factory that bundles a property name, flags, value converter and reflective accessor into
 * a MethodSource, letting binders have the three type parameters inferred.
 */
package com.apptimize;

/**
 * Builds the {@link MethodSource} of a view property declared by a binder.
 */
public class PropertyFactory {
    public static <S, T, V> MethodSource<S, T, V> create(String name, Flags flags, Converter<V, T> converter,
                                                         ReflectHelper.Accessor<S, T> accessor) {
        return new MethodSource<S, T, V>(name, flags, converter, accessor);
    }
}
