/*
 * Hook that sets a shared registry flag on any call, ignoring the method, target, arguments and
 * result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Self-test listener on a framework (calendar) method, used before API 24.
 */
class GregorianChangeHook extends MethodHook {
    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        HookRegistry.calendarHookCalled = true;
    }
}
