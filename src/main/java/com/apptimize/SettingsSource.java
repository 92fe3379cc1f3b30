package com.apptimize;

/**
 * A source of values that must be ready before a new model is applied.
 */
public interface SettingsSource extends EventResultListener {
}
