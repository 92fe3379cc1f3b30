package com.apptimize;

/**
 * Per-context cache slot of the {@link ExecutionContext} (created when none is given).
 */
public class Cache {
}
