/*
 * Base class of the drawable elements: it keeps the shared context, and each subclass supplies
 * visiting, merging and a type name.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable element of a view (a colour, a state list, ...), as the visual
 * changes see it.
 */
public abstract class DrawableStateBase {
    private final ElementContext context;

    protected DrawableStateBase(ElementContext context) {
        this.context = context;
    }

    /** Lets the visitor see the images this element holds. */
    public abstract void accept(DrawableVisitor visitor);

    /** Builds the drawable that applies the given element's changes to this one. */
    public abstract Drawable merge(DrawableStateBase value);

    /**
     * Short name of the element's kind; DrawableWrapper returns null when it wraps no drawable.
     */
    public abstract String getTypeName();
}
