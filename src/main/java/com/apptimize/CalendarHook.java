/*
 * Sets a static flag to whether the hooked call's target is a GregorianCalendar. Each call
 * overwrites it, so the flag reflects only the latest call.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

/**
 * Self-test listener on a framework (calendar) method called internally by another one.
 */
class CalendarHook extends MethodHook {
    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        HookRegistry.calendarHookCalled = target instanceof GregorianCalendar;
    }
}
