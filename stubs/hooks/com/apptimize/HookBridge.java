package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/*
 * Stand-in: the hooking back end is native code that the helper class built by HookRegistry loads
 * from its payload. Where no native library is loaded (as on this host), each native call fails
 * with UnsatisfiedLinkError; the failure is recorded and the bridge answers as a device without
 * hooking: not enabled, not started, nothing registered.
 */

/**
 * The method-hooking back end used by {@link HookRegistry}. Its interface is {@link ModuleController}:
 * {@code isEnabled} (back end available), {@code start} (begin installing), {@code isRunning}
 * (install complete), {@code stop} (end of the install phase) and {@code register} (hook a method).
 */
public abstract class HookBridge implements ModuleController {
    protected final Class<?> helper;
    protected final ExecutionContext context;
    private boolean running;

    protected HookBridge(Class<?> helper, ExecutionContext context) {
        this.helper = helper;
        this.context = context;
    }

    protected abstract boolean nativeAvailable();

    protected abstract boolean nativeInstall(Context appContext, boolean flag);

    protected abstract void nativeRegister(Method method, int argCount, boolean flag);

    protected abstract void nativeRelease();

    private void fail(Throwable thrown) {
        context.getSession().record(Keys.ERROR, thrown);
    }

    @Override
    public boolean isEnabled() {
        try {
            return nativeAvailable();
        } catch (UnsatisfiedLinkError e) {
            fail(e);
            return false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void register(Method method, int argCount, boolean flag) {
        try {
            nativeRegister(method, argCount, flag);
        } catch (UnsatisfiedLinkError e) {
            fail(e);
        }
    }

    @Override
    public boolean start(Context appContext, boolean flag) {
        try {
            running = nativeInstall(appContext, flag);
        } catch (UnsatisfiedLinkError e) {
            fail(e);
            running = false;
        }
        return running;
    }

    @Override
    public void stop() {
        try {
            nativeRelease();
        } catch (UnsatisfiedLinkError e) {
            fail(e);
        }
    }
}
