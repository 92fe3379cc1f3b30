/*
 * Registers View-level properties with a PropertyReader. Each one pairs a name, default flags, a
 * converter between the JSON form and the view's value type, and a Property whose get and set call
 * the View methods directly. The shared converters live here too: INTEGER and FLOAT accept any
 * Number, DipConverter scales by the display density, and ImageConverter maps URI strings to
 * cached drawables. The density is read from the given Resources on every conversion, not cached.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.net.URI;

/**
 * Declares the properties that every View has: visibility, alpha, enabled state and minimum
 * height (in density-independent pixels). Also holds the small pieces the other binders share.
 */
public class ViewBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {"", "", "", ""};

    /**
     * Each add registers one property, so the reader holds visibility, alpha, enabled state and
     * minimum height after one call.
     */
    public static void register(PropertyReader reader, final Resources resources) {
        // Visibility goes through INTEGER, so any JSON number is truncated to an int, for example
        // 8.0 gives 8. The int is passed to setVisibility as it is.
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, INTEGER,
                new Property<View, Integer>(View.class, Integer.class, KEYS[0]) {
                    @Override
                    public Integer get(View view) {
                        return view.getVisibility();
                    }

                    @Override
                    public void set(View view, Integer value) {
                        view.setVisibility(value);
                    }
                }));
        // Alpha accepts any JSON number through FLOAT, for example an integer 1 becomes 1.0f.
        reader.add(PropertyFactory.create(KEYS[1], Flags.DEFAULT, FLOAT,
                new Property<View, Float>(View.class, Float.class, KEYS[1]) {
                    @Override
                    public Float get(View view) {
                        return view.getAlpha();
                    }

                    @Override
                    public void set(View view, Float value) {
                        view.setAlpha(value);
                    }
                }));
        // The identity converter passes the JSON Boolean straight to setEnabled.
        reader.add(PropertyFactory.create(KEYS[2], Flags.DEFAULT, IdentityConverter.of(Boolean.class),
                new Property<View, Boolean>(View.class, Boolean.class, KEYS[2]) {
                    @Override
                    public Boolean get(View view) {
                        return view.isEnabled();
                    }

                    @Override
                    public void set(View view, Boolean value) {
                        view.setEnabled(value);
                    }
                }));
        // Minimum height is given in dp and stored in pixels. At density 2.0, 24 dp becomes 48 px,
        // and reading back gives 24.0.
        reader.add(PropertyFactory.create(KEYS[3], Flags.DEFAULT, new DipConverter(resources),
                new Property<View, Integer>(View.class, Integer.class, KEYS[3]) {
                    @Override
                    public Integer get(View view) {
                        return view.getMinimumHeight();
                    }

                    @Override
                    public void set(View view, Integer value) {
                        view.setMinimumHeight(value);
                    }
                }));
    }

    /**
     * A property read and written by plain calls on the view, for every view of its type.
     */
    abstract static class Property<S, T> extends ReflectHelper.Accessor<S, T> {
        Property(Class<S> viewType, Class<T> valueType, String name) {
            super(viewType, valueType, name);
        }

        @Override
        public boolean appliesTo(Object view) {
            // Matches any instance of the view type or a subclass, so a property declared for View
            // applies to every view.
            return getViewType().isInstance(view);
        }

        @Override
        public abstract T get(S view);

        @Override
        public abstract void set(S view, T value);
    }

    /** Any JSON number to an int property. */
    static final Converter<Number, Integer> INTEGER = new Converter<Number, Integer>() {
        @Override
        public Number toSource(Integer target) {
            // A value read from the view goes out as the same Integer, typed as a Number.
            return target;
        }

        @Override
        public Integer toTarget(Number source) {
            // intValue truncates toward zero, for example 2.9 gives 2. A null passes through as
            // null.
            return source == null ? null : source.intValue();
        }

        @Override
        public Class<Number> sourceType() {
            return Number.class;
        }

        @Override
        public Class<Integer> targetType() {
            return Integer.class;
        }
    };

    /** Any JSON number to a float property. */
    static final Converter<Number, Float> FLOAT = new Converter<Number, Float>() {
        @Override
        public Number toSource(Float target) {
            return target;
        }

        @Override
        public Float toTarget(Number source) {
            // floatValue narrows doubles, so 0.1 becomes the nearest float. A null passes through
            // as null.
            return source == null ? null : source.floatValue();
        }

        @Override
        public Class<Number> sourceType() {
            return Number.class;
        }

        @Override
        public Class<Float> targetType() {
            return Float.class;
        }
    };

    /** Density-independent pixels (given) to pixels (on the view). */
    static class DipConverter implements Converter<Number, Integer> {
        private final Resources resources;

        DipConverter(Resources resources) {
            this.resources = resources;
        }

        @Override
        public Number toSource(Integer pixels) {
            // Pixels divided by density give fractional dp, for example 48 px at density 3.0 is
            // 16.0 dp.
            return pixels == null ? null : pixels / resources.getDisplayMetrics().density;
        }

        @Override
        public Integer toTarget(Number dips) {
            // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 11 dp gives 16.5,
            // which rounds to 17.
            return dips == null ? null : Math.round(dips.floatValue() * resources.getDisplayMetrics().density);
        }

        @Override
        public Class<Number> sourceType() {
            return Number.class;
        }

        @Override
        public Class<Integer> targetType() {
            return Integer.class;
        }
    }

    /** An image URI (given) to the drawable that the image cache holds for it (on the view). */
    static class ImageConverter implements Converter<String, Drawable> {
        private final DrawableVisitorImpl images;

        ImageConverter(ImageCacheManager cache) {
            this.images = new DrawableVisitorImpl(cache, null);
        }

        @Override
        public String toSource(Drawable drawable) {
            // When the visitor has no URI for the drawable, the source is null.
            URI uri = drawable == null ? null : images.getUri(drawable);
            return uri == null ? null : uri.toString();
        }

        @Override
        public Drawable toTarget(String uri) {
            // The text must be a valid URI, since URI.create throws IllegalArgumentException
            // otherwise. The drawable comes from the image cache through the visitor.
            return uri == null ? null : images.getDrawable(URI.create(uri));
        }

        @Override
        public Class<String> sourceType() {
            return String.class;
        }

        @Override
        public Class<Drawable> targetType() {
            return Drawable.class;
        }
    }
}
