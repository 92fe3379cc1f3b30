/*
 * Single accessor that returns a named resource's content as an untyped Object.
 */
package com.apptimize;

/**
 * A resource that a configuration outcome names.
 */
public interface Resource {
    Object getContent();
}
