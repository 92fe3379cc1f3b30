/*
 * Implementers supply a checksum plus hooks for refresh, clear and shutdown.
 */
package com.apptimize;

/**
 * State whose copies in other processes can be checked against a checksum.
 */
public interface Checksummable {
    long getChecksum();

    void onRefresh();

    void onClear();

    void onShutdown();
}
