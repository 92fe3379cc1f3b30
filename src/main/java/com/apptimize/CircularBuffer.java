/*
 * Keeps the most recent items in a fixed-size array and overwrites the oldest once the array is
 * full. snapshot returns the held items oldest first, and drain does the same and then empties the
 * buffer. Every public method locks the same monitor, so the read and the reset inside drain
 * happen as one step.
 */
package com.apptimize;

import java.util.ArrayList;

public class CircularBuffer<T> {
    private Object[] buffer;
    private int index = 0;
    /**
     * Set on the first wrap and kept until reset; together with index it tells which slots hold
     * data and where the oldest one is.
     */
    private boolean full = false;

    public CircularBuffer(int size) {
        buffer = new Object[size];
    }

    public synchronized void add(final T object) {
        buffer[index++] = object;
        if (index == buffer.length) {
            full = true;
            index = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        final ArrayList<T> result = new ArrayList<T>();
        // A buffer that is not full holds slots 0 to index-1 in order, and a full buffer with
        // index 0 has just wrapped, so its oldest item is in slot 0; both cases copy straight
        // through.
        if (!full || index == 0) {
            final int count = full ? buffer.length : index;
            for (int i = 0; i != count; i++) {
                result.add((T)buffer[i]);
            }
            return result;
        }
        // wrapped: oldest entry sits at index, newest at index - 1
        int i = index;
        // Walks from the oldest slot to the end, wraps to 0, and stops before the newest. Example:
        // size 4, index 2 gives slots 2, 3, 0 here, then 1 on the line after the loop.
        while (i != index - 1) {
            if (i == buffer.length) {
                i = 0;
                // With index 1, the wrap lands right on the newest slot, so the loop must stop
                // here rather than add slot 0 twice.
                if (i == index - 1) {
                    break;
                }
            }
            result.add((T)buffer[i]);
            i++;
        }
        result.add((T)buffer[index - 1]);
        return result;
    }

    private synchronized void reset() {
        index = 0;
        full = false;
    }

    public synchronized ArrayList<T> drain() {
        // snapshot and reset take the monitor already held here, so no add can run between them
        // and be lost.
        final ArrayList<T> snapshot = snapshot();
        reset();
        return snapshot;
    }
}
