/*
 * The static wrap method chooses the element by the drawable's runtime class: state lists and
 * plain colours get their own element types, and any other drawable is held as it is. merge
 * returns the held drawable whatever the other element is, so a plainly wrapped drawable never
 * takes on another element's changes.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Collections;

/**
 * A drawable element for any drawable without parts of its own; {@link #wrap} picks the element
 * type that fits a drawable.
 */
public class DrawableWrapper extends DrawableStateBase {
    private final Drawable drawable;

    public DrawableWrapper(ElementContext context, Drawable drawable) {
        super(context);
        this.drawable = drawable;
    }

    public static DrawableStateBase wrap(Drawable drawable) {
        // With no caller context this falls back to the system resources, which hold only
        // framework resources and not the app's.
        return wrap(new ElementContext(Resources.getSystem()), drawable);
    }

    public static DrawableStateBase wrap(ElementContext context, Drawable drawable) {
        // A state list starts with no extra state sets, and a colour drawable is reduced to its
        // colour value, so the drawable object itself is not kept.
        if (drawable instanceof StateListDrawable) {
            return new StateDrawableWrapper(context, (StateListDrawable) drawable, Collections.<int[]>emptyList());
        }
        if (drawable instanceof ColorDrawable) {
            return new ColorElement(context, ((ColorDrawable) drawable).getColor());
        }
        return new DrawableWrapper(context, drawable);
    }

    @Override
    public void accept(DrawableVisitor visitor) {
        // a single drawable has no parts for the visitor to walk
    }

    @Override
    public Drawable merge(DrawableStateBase value) {
        return drawable;
    }

    @Override
    public String getTypeName() {
        // Null when the wrapped drawable is null; otherwise the simple class name, for example
        // "BitmapDrawable" for a bitmap drawable.
        return drawable == null ? null : drawable.getClass().getSimpleName();
    }
}
