/*
 * Registers a single Boolean Button property with the reader. It is built by PropertyFactory with
 * default flags and an identity converter, and its binder reads isAllCaps and writes setAllCaps.
 */
package com.apptimize;

import android.widget.Button;

/**
 * Declares the Button property: whether its text is shown in capitals.
 */
public class ButtonBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {""};

    public static void register(PropertyReader reader) {
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, IdentityConverter.of(Boolean.class),
                new ViewBinder.Property<Button, Boolean>(Button.class, Boolean.class, KEYS[0]) {
                    @Override
                    public Boolean get(Button view) {
                        return view.isAllCaps();
                    }

                    @Override
                    public void set(Button view, Boolean value) {
                        // setAllCaps takes a primitive, so a null value throws
                        // NullPointerException when it is unboxed.
                        view.setAllCaps(value);
                    }
                }));
    }
}
