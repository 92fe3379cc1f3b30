package com.apptimize;

/**
 * State of the payload being walked.
 */
public interface StyleRepository {
    boolean isLoaded();

    boolean isCached();

    boolean isComplete();
}
