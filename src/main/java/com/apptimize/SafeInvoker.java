/*
 * Wraps a Callable so that failures become a logged fallback value.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Runs a call so that a failure never reaches the caller: it is logged and the fallback is
 * returned, unless {@code rethrow} is set.
 */
public class SafeInvoker {
    public static Object invoke(String tag, Object fallback, Callable<?> call, boolean rethrow) {
        try {
            return call.call();
        } catch (Throwable thrown) {
            Logger.error(tag, ExceptionUtil.describe(thrown), thrown);
            if (rethrow) {
                throw new RuntimeException(thrown);
            }
            return fallback;
        }
    }
}
