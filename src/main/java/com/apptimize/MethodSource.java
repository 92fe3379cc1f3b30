/*
 * Binds a property name, its flags, a value converter and a reflective accessor. Reads go view →
 * accessor → converter.toSource, and writes go value → converter.toTarget → accessor, but only
 * when the flags allow writing. Callers should check appliesTo first, since both paths cast the
 * view to the accessor's view type.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A changeable view property: views of type {@code S} hold it as a {@code T}, visual changes and
 * the editor give it as a {@code V}.
 */
public class MethodSource<S, T, V> {
    private final String name;
    private final Flags flags;
    private final Converter<V, T> converter;
    private final ReflectHelper.Accessor<S, T> accessor;

    public MethodSource(String name, Flags flags, Converter<V, T> converter, ReflectHelper.Accessor<S, T> accessor) {
        this.name = name;
        this.flags = flags;
        this.converter = converter;
        this.accessor = accessor;
    }

    public String getName() {
        return name;
    }

    public Flags getFlags() {
        return flags;
    }

    public List<Method> getMethods() {
        return accessor.getMethods();
    }

    public boolean appliesTo(View view) {
        return accessor.appliesTo(view);
    }

    /**
     * The current value of the property on the view.
     */
    public V getValue(View view) {
        // Class.cast throws ClassCastException when the view is not of the accessor's view type.
        return converter.toSource(accessor.get(accessor.getViewType().cast(view)));
    }

    /**
     * Sets the property on the view.
     */
    @SuppressWarnings("unchecked")
    public void setValue(View view, Object value) {
        if (!flags.isWritable()) {
            // The exception carries only the property name.
            throw new ConfigurationException(name);
        }
        // The cast to V is unchecked, so a value of the wrong type fails inside the converter
        // rather than here.
        accessor.set(accessor.getViewType().cast(view), converter.toTarget((V) value));
    }
}
