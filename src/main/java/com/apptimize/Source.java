/*
 * Generic supplier interface with one fetch method returning type E.
 */
package com.apptimize;

/**
 * Something that fetches the SDK's test information.
 */
public interface Source<E> {
    E fetchTestInfo();
}
