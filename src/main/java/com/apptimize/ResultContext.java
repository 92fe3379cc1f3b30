/*
 * Exposes the Result that encloses the current point of a model walk.
 */
package com.apptimize;

/**
 * Gives the result under which the walk currently is.
 */
public interface ResultContext {
    Result getResult();
}
