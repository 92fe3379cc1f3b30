/*
 * Boxes the group's layout mode into an Object for the description.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * Layout traits of a view group for its description (API 18 and above).
 */
public class ViewHierarchy {
    public static Object describe(ViewGroup group) {
        return group.getLayoutMode();
    }
}
