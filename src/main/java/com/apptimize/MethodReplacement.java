/*
 * Single-method callback that turns a hooked call's original result into the value that is
 * returned.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Replaces the result of a hooked method; {@link HookRegistry#dispatch} returns what it returns.
 */
public interface MethodReplacement {
    Object invoke(Method method, Object target, Object result);
}
