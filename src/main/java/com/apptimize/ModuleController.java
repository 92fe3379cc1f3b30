/*
 * A module that can be started with a context, stopped, asked whether it is enabled or running,
 * and given methods to register with an int value and a flag.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

public interface ModuleController {
    boolean isEnabled();

    boolean isRunning();

    void register(Method method, int value, boolean enabled);

    boolean start(Context context, boolean enabled);

    void stop();
}
