package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/*
 * Stand-in: thin wrapper over the native ART hooking library. The native methods are bound only
 * once HookRegistry's helper has loaded that library; otherwise they throw UnsatisfiedLinkError,
 * which HookBridge turns into "hooking unavailable".
 */

/**
 * Hooking back end for the ART runtime (API 21 and above).
 */
public class ArtHookBridge extends HookBridge {
    public ArtHookBridge(Class<?> helper, ExecutionContext context) {
        super(helper, context);
    }

    /**
     * The first ART releases (API 21 and 22) take the compatibility build of the native library.
     */
    public boolean useCompatPayloads() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private static native boolean artAvailable(int apiLevel);

    private static native boolean artInstall(Context appContext, boolean flag);

    private static native void artRegister(Method method, int argCount, boolean flag);

    private static native void artRelease();

    @Override
    protected boolean nativeAvailable() {
        return artAvailable(Build.VERSION.SDK_INT);
    }

    @Override
    protected boolean nativeInstall(Context appContext, boolean flag) {
        return artInstall(appContext, flag);
    }

    @Override
    protected void nativeRegister(Method method, int argCount, boolean flag) {
        artRegister(method, argCount, flag);
    }

    @Override
    protected void nativeRelease() {
        artRelease();
    }
}
