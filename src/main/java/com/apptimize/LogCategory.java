/*
 * One constant only; a Logger method given it turns it into a tag with String.valueOf, which
 * yields GENERAL.
 */
package com.apptimize;

/**
 * Category of a log message; its name is the log tag.
 */
public enum LogCategory {
    GENERAL
}
