/*
 * Registers two integer properties of ProgressBar with a property reader. Each is built by
 * PropertyFactory from a name, the default flags, the integer converter, and an accessor whose get
 * and set call the ProgressBar methods directly instead of resolving them reflectively.
 */
package com.apptimize;

import android.widget.ProgressBar;

/**
 * Declares the ProgressBar properties: progress and maximum.
 */
public class ProgressBarBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {"", ""};

    /**
     * Every call appends both properties to the reader again, because PropertyReader.add keeps
     * duplicates. Run it once per reader.
     */
    public static void register(PropertyReader reader) {
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<ProgressBar, Integer>(ProgressBar.class, Integer.class, KEYS[0]) {
                    @Override
                    public Integer get(ProgressBar view) {
                        return view.getProgress();
                    }

                    @Override
                    public void set(ProgressBar view, Integer value) {
                        // A null value throws NullPointerException when it is unboxed. ProgressBar
                        // itself clamps the progress to its range.
                        view.setProgress(value);
                    }
                }));
        reader.add(PropertyFactory.create(KEYS[1], Flags.DEFAULT, ViewBinder.INTEGER,
                new ViewBinder.Property<ProgressBar, Integer>(ProgressBar.class, Integer.class, KEYS[1]) {
                    @Override
                    public Integer get(ProgressBar view) {
                        return view.getMax();
                    }

                    @Override
                    public void set(ProgressBar view, Integer value) {
                        // ProgressBar lowers the current progress when the new maximum is below
                        // it, so setting the maximum can change the first property too.
                        view.setMax(value);
                    }
                }));
    }
}
