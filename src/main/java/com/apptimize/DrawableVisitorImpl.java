/*
 * Read-only lookups into two of the cache manager's maps, one from URI to drawable and one from
 * drawable back to URI; each lookup locks the manager object itself, so it cannot interleave with
 * other code that holds that lock.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Gives the binders the cached drawables of the image cache, and the URIs they came from.
 */
class DrawableVisitorImpl implements DrawableVisitor {
    final ImageCacheManager owner;

    DrawableVisitorImpl(ImageCacheManager owner, AccessTag tag) {
        this.owner = owner;
    }

    Drawable getDrawable(URI uri) {
        synchronized (owner) {
            return owner.drawablesByUri.get(uri);
        }
    }

    URI getUri(Drawable drawable) {
        synchronized (owner) {
            return owner.uriByDrawable.get(drawable);
        }
    }
}
