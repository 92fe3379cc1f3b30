/*
 * One constant, DEFAULT, with no fields; passed to Logger it yields the tag DEFAULT.
 */
package com.apptimize;

/**
 * Log categories of the visitors.
 */
public enum LogLevel {
    DEFAULT
}
