/*
 * Hook listener used by the hooking self-test; it sets two HookRegistry flags when the probe
 * method's hook runs.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Self-test listener on {@link HookProbe}: the hook fired, and its argument came through.
 */
class ProbeHook extends MethodHook {
    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        HookRegistry.probeCalled = true;
        // The flag is set only when exactly one argument arrived. A null array or any other count
        // clears it.
        HookRegistry.probeArgumentPassed = args != null && args.length == 1;
    }
}
