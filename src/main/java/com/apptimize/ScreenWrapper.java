/*
 * Hash-map key for a screen object, held weakly and compared by identity.
 */
package com.apptimize;

import java.lang.ref.WeakReference;

/**
 * Key of a tracked screen (an object that owns part of an activity's views), compared by the
 * identity of the object; the object itself is held weakly.
 */
public class ScreenWrapper {
    private final WeakReference<Object> target;
    private final int hash;

    public ScreenWrapper(Object target) {
        this.target = new WeakReference<Object>(target);
        // Taken now so the hash stays fixed after the referent is gone, which keeps hash-based
        // maps consistent.
        this.hash = System.identityHashCode(target);
    }

    public Object getTarget() {
        return target.get();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScreenWrapper)) {
            return false;
        }
        Object mine = target.get();
        // Two wrappers of one live object are equal; once the object is collected, a wrapper
        // equals only itself.
        return mine != null && mine == ((ScreenWrapper) other).target.get();
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
