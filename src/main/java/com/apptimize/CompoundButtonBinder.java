/*
 * Registers a single Boolean CompoundButton property with the reader. It is built by
 * PropertyFactory with default flags and an identity converter, and its binder reads isChecked and
 * writes setChecked.
 */
package com.apptimize;

import android.widget.CompoundButton;

/**
 * Declares the CompoundButton property: checked state.
 */
public class CompoundButtonBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {""};

    public static void register(PropertyReader reader) {
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, IdentityConverter.of(Boolean.class),
                new ViewBinder.Property<CompoundButton, Boolean>(CompoundButton.class, Boolean.class, KEYS[0]) {
                    @Override
                    public Boolean get(CompoundButton view) {
                        return view.isChecked();
                    }

                    @Override
                    public void set(CompoundButton view, Boolean value) {
                        // setChecked takes a primitive, so a null value throws
                        // NullPointerException when it is unboxed.
                        view.setChecked(value);
                    }
                }));
    }
}
