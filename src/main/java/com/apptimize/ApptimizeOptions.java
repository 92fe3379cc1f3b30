/*
 * Plain holder of three setup choices with chainable setters and no validation: developer mode
 * stays on unless disabled, and the device name and log level stay null until set.
 */
package com.apptimize;

/**
 * Options the app passes to setup. Setters return this, so calls can be chained.
 */
public class ApptimizeOptions {

    /** How much the SDK logs; each level maps to an android.util.Log priority. */
    public enum LogLevel {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARNING(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR),
        /**
         * Integer.MAX_VALUE places NONE above every android.util.Log priority, after ERROR.
         */
        NONE(Integer.MAX_VALUE);

        final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    private boolean developerModeDisabled;
    private String deviceName;
    /**
     * Null until setLogLevel is called; getLogLevel then returns null.
     */
    private LogLevel logLevel;

    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
        this.developerModeDisabled = disabled;
        return this;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /** The level set by the app, or null to use the one from the SDK's properties. */
    public LogLevel getLogLevel() {
        return logLevel;
    }
}
