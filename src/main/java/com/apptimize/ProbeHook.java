package com.apptimize;

import java.lang.reflect.Method;

/**
 * Self-test listener on {@link HookProbe}: the hook fired, and its argument came through.
 */
class ProbeHook extends MethodHook {
    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        HookRegistry.ready = true;
        HookRegistry.hasHooks = args != null && args.length == 1;
    }
}
