/*
 * Immutable snapshot of a listener list. of copies the given list, so later adds or removes on the
 * source do not change a notification in progress; a null list gives an empty set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fixed copy of a listener list, taken when a notification starts.
 */
public final class ListenerSet<T> {
    private final List<T> listeners;

    private ListenerSet(final List<T> listeners) {
        this.listeners = Collections.unmodifiableList(listeners);
    }

    public static <T> ListenerSet<T> of(final List<T> listeners) {
        return new ListenerSet<T>(listeners == null ? new ArrayList<T>() : new ArrayList<T>(listeners));
    }

    public int size() {
        return listeners.size();
    }

    /**
     * An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public T get(final int index) {
        return listeners.get(index);
    }
}
