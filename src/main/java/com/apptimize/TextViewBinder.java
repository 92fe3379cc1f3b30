/*
 * Registers three TextView properties with a PropertyReader. Each registration pairs a converter
 * with a getter and setter on the view, so a value can be read and written by property name. Text
 * goes through a CharSequence converter, colour through the shared integer converter and size
 * through the float converter.
 */
package com.apptimize;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Declares the TextView properties: text, text colour and text size (in pixels).
 */
public class TextViewBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {"", "", ""};

    public static void register(PropertyReader reader) {
        // Typed as CharSequence to match TextView.getText, with values converted by
        // StringCharSequenceConverter.
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, new StringCharSequenceConverter(),
                new ViewBinder.Property<TextView, CharSequence>(TextView.class, CharSequence.class, KEYS[0]) {
                    @Override
                    public CharSequence get(TextView view) {
                        return view.getText();
                    }

                    @Override
                    public void set(TextView view, CharSequence value) {
                        view.setText(value);
                    }
                }));
        // The getter returns the colour currently drawn, as an ARGB int; setTextColor(int) applies
        // that one colour to every view state.
        reader.add(PropertyFactory.create(KEYS[1], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<TextView, Integer>(TextView.class, Integer.class, KEYS[1]) {
                    @Override
                    public Integer get(TextView view) {
                        return view.getCurrentTextColor();
                    }

                    @Override
                    public void set(TextView view, Integer value) {
                        view.setTextColor(value);
                    }
                }));
        // getTextSize returns pixels, so the setter passes COMPLEX_UNIT_PX to keep a read followed
        // by a write unchanged. With setTextSize(float) alone the value would be read as sp, and
        // at a scale of 3 a read of 42 px would be written back as 126 px.
        reader.add(PropertyFactory.create(KEYS[2], Flags.DEFAULT, ViewBinder.FLOAT,
                new ViewBinder.Property<TextView, Float>(TextView.class, Float.class, KEYS[2]) {
                    @Override
                    public Float get(TextView view) {
                        return view.getTextSize();
                    }

                    @Override
                    public void set(TextView view, Float value) {
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                    }
                }));
    }
}
