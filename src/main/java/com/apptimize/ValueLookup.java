/*
 * Read access to named values: test for one with hasValue, read one with getValue, or read them
 * all with getValues.
 */
package com.apptimize;

import java.util.Map;

/**
 * Named values (the settings) that conditions can test for, and that hold the
 * URL templates of key criteria.
 */
public interface ValueLookup {
    boolean hasValue(String name);

    Object getValue(String name);

    Map<String, Object> getValues();
}
