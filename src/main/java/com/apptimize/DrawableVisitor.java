package com.apptimize;

/**
 * Visits the image-bearing parts of a drawable element (see
 * {@link DrawableStateBase#accept}); elements without images, such as a plain
 * colour, do not call it.
 */
public interface DrawableVisitor {
}
