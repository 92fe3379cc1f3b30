/*
 * Holds one global hook that is told when a method is entered, with its argument count, and when
 * it exits. The field is volatile so a newly installed tracer is visible to every thread.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Optional tracer of hooked calls; null unless one is installed.
 */
public class Tracing {
    public interface Tracer {
        void onEnter(Method method, int argCount);

        void onExit();
    }

    public static volatile Tracer tracer;
}
