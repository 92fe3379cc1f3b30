/*
 * Interface for a store of string sets whose contents are identified by a checksum.
 */
package com.apptimize;

/**
 * A store of named string sets whose state is known by its checksum.
 */
public interface StringSetStore {
    long getChecksum();

    void refresh();

    void flush();

    void schedulePersist();
}
