/*
 * Plain enum of diagnostic kinds with no fields or methods, so only the constant names and
 * ordinals tell them apart.
 */
package com.apptimize;

/**
 * Kinds of SDK diagnostics recorded through {@link Session#record} and posted by the sync manager.
 */
public enum Keys {
    ERROR,
    HOOKING_DISABLED,
    ADAPTER_VIEW,
    CACHED_RESPONSE,
    CERTIFICATE,
    CHECKSUM,
    CONFLICT,
    POLLING,
    SESSION_STATUS
}
