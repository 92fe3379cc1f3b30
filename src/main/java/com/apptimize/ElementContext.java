/*
 * Stores the Resources object that elements are built with; the class offers no getter for it.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * What the drawable elements of a view are built with: the app's resources.
 */
public class ElementContext {
    private final Resources resources;

    public ElementContext(Resources resources) {
        this.resources = resources;
    }
}
