/*
 * Adds two background properties to the given reader. The colour property reads a ColorDrawable's
 * colour and writes through setBackgroundColor. The image property reads and writes the Drawable
 * itself, converting values through an ImageConverter backed by the image cache. Each call of
 * register adds both properties again.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Declares the background properties of every View: a plain colour, or an image (by the URI of a cached image).
 */
public class BackgroundBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {"", ""};

    public static void register(PropertyReader reader, ImageCacheManager cache) {
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<View, Integer>(View.class, Integer.class, KEYS[0]) {
                    @Override
                    public Integer get(View view) {
                        Drawable background = view.getBackground();
                        // Any background that is not a plain colour, or no background at all,
                        // reads as null.
                        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : null;
                    }

                    @Override
                    public void set(View view, Integer value) {
                        // The Integer is unboxed to an int colour here.
                        view.setBackgroundColor(value);
                    }
                }));
        reader.add(PropertyFactory.create(KEYS[1], Flags.DEFAULT, new ViewBinder.ImageConverter(cache),
                new ViewBinder.Property<View, Drawable>(View.class, Drawable.class, KEYS[1]) {
                    @Override
                    public Drawable get(View view) {
                        return view.getBackground();
                    }

                    @Override
                    public void set(View view, Drawable value) {
                        // Passing null removes the view's background.
                        view.setBackground(value);
                    }
                }));
    }
}
