/*
 * Renders the full stack trace, causes included, into a string through printStackTrace; a null
 * throwable throws NullPointerException.
 */
package com.apptimize;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text form of an exception for diagnostics.
 */
public class ExceptionUtil {
    public static String describe(Throwable thrown) {
        StringWriter writer = new StringWriter();
        thrown.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
