/*
 * Abstract callback that receives a hooked method, its target, its arguments and its result after
 * each call.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A listener on a hooked method; {@link HookRegistry#dispatch} calls it after each call of the method.
 */
public abstract class MethodHook {
    // Control flag; when set, loops stop after their first pass.
    public static boolean shortCircuit;

    public abstract void onCall(Method method, Object target, Object[] args, Object result);
}
