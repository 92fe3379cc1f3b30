/*
 * Registers one ViewGroup property, whether children are clipped, with a PropertyReader. It uses
 * ViewBinder.Property, so it applies to every ViewGroup instance, and an identity Boolean
 * converter, so the JSON value reaches setClipChildren unchanged.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * Declares the ViewGroup property: whether children are clipped to its bounds.
 */
public class ViewGroupBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {""};

    public static void register(PropertyReader reader) {
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, IdentityConverter.of(Boolean.class),
                new ViewBinder.Property<ViewGroup, Boolean>(ViewGroup.class, Boolean.class, KEYS[0]) {
                    @Override
                    public Boolean get(ViewGroup view) {
                        return view.getClipChildren();
                    }

                    @Override
                    public void set(ViewGroup view, Boolean value) {
                        view.setClipChildren(value);
                    }
                }));
    }
}
