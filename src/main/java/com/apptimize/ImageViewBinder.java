/*
 * Registers two properties with a PropertyReader, each one a typed getter/setter pair on ImageView
 * wrapped by PropertyFactory with default flags and a value converter. The drawable property
 * converts through an ImageConverter over the given image cache; the alpha property uses the
 * shared integer converter.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Declares the ImageView properties: the image (by the URI of a cached image) and the image alpha.
 */
public class ImageViewBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {"", ""};

    public static void register(PropertyReader reader, Resources resources, ImageCacheManager cache) {
        // The same key is used as the factory name and as the property's own name, so the two
        // always match.
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, new ViewBinder.ImageConverter(cache),
                new ViewBinder.Property<ImageView, Drawable>(ImageView.class, Drawable.class, KEYS[0]) {
                    @Override
                    public Drawable get(ImageView view) {
                        return view.getDrawable();
                    }

                    @Override
                    public void set(ImageView view, Drawable value) {
                        view.setImageDrawable(value);
                    }
                }));
        reader.add(PropertyFactory.create(KEYS[1], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<ImageView, Integer>(ImageView.class, Integer.class, KEYS[1]) {
                    @Override
                    public Integer get(ImageView view) {
                        return view.getImageAlpha();
                    }

                    @Override
                    public void set(ImageView view, Integer value) {
                        // setImageAlpha takes an int, so the value is unboxed and a null value
                        // throws NullPointerException.
                        view.setImageAlpha(value);
                    }
                }));
    }
}
