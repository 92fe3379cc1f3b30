/*
 * Exposes the Class objects for AbsListView and AdapterViewAnimator as static fields, set when the
 * class is initialised.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AdapterViewAnimator;

/**
 * Caches useful class references
 */
class ViewClasses {
    public static Class<AbsListView> absListViewClass = AbsListView.class;
    public static Class<AdapterViewAnimator> adapterViewAnimatorClass = AdapterViewAnimator.class;
}
