/*
 * Anything that can report a name through getName.
 */
package com.apptimize;

/**
 * Supplies a name for the SDK's providers.
 */
public interface Provider {
    String getName();
}
