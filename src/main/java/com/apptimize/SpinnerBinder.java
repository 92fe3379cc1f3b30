/*
 * Registers one integer view property for Spinner, mapped to its selected position.
 */
package com.apptimize;

import android.widget.Spinner;

/**
 * Declares the Spinner property: the selected position.
 */
public class SpinnerBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {""};

    public static void register(PropertyReader reader) {
        // Uses KEYS[0] both as the registered name and as the Property's name.
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<Spinner, Integer>(Spinner.class, Integer.class, KEYS[0]) {
                    @Override
                    public Integer get(Spinner view) {
                        // AdapterView returns INVALID_POSITION (-1) when nothing is selected.
                        return view.getSelectedItemPosition();
                    }

                    @Override
                    public void set(Spinner view, Integer value) {
                        // A null value fails on unboxing with NullPointerException.
                        view.setSelection(value);
                    }
                }));
    }
}
