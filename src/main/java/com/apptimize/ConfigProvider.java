/*
 * Declares a single accessor, getConfig, that returns a SessionHost.
 */
package com.apptimize;

public interface ConfigProvider {
    SessionHost getConfig();
}
