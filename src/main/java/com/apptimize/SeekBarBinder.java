/*
 * Registers one integer view property for SeekBar, whose getter and setter map to the key progress
 * increment.
 */
package com.apptimize;

import android.widget.SeekBar;

/**
 * Declares the SeekBar property: the step of a key press.
 */
public class SeekBarBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {""};

    public static void register(PropertyReader reader) {
        // Uses KEYS[0] both as the registered name and as the Property's name.
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<SeekBar, Integer>(SeekBar.class, Integer.class, KEYS[0]) {
                    @Override
                    public Integer get(SeekBar view) {
                        return view.getKeyProgressIncrement();
                    }

                    @Override
                    public void set(SeekBar view, Integer value) {
                        // A null value fails on unboxing with NullPointerException.
                        view.setKeyProgressIncrement(value);
                    }
                }));
    }
}
