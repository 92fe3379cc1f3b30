package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/*
 * Stand-in: thin wrapper over the native Dalvik hooking library. The native methods are bound only
 * once HookRegistry's helper has loaded that library; otherwise they throw UnsatisfiedLinkError,
 * which HookBridge turns into "hooking unavailable".
 */

/**
 * Hooking back end for the Dalvik runtime (before API 21).
 */
public class LegacyHookBridge extends HookBridge {
    public LegacyHookBridge(Class<?> helper, ExecutionContext context) {
        super(helper, context);
    }

    private static native boolean dalvikAvailable();

    private static native boolean dalvikInstall(Context appContext, boolean flag);

    private static native void dalvikRegister(Method method, int argCount, boolean flag);

    private static native void dalvikRelease();

    @Override
    protected boolean nativeAvailable() {
        return dalvikAvailable();
    }

    @Override
    protected boolean nativeInstall(Context appContext, boolean flag) {
        return dalvikInstall(appContext, flag);
    }

    @Override
    protected void nativeRegister(Method method, int argCount, boolean flag) {
        dalvikRegister(method, argCount, flag);
    }

    @Override
    protected void nativeRelease() {
        dalvikRelease();
    }
}
