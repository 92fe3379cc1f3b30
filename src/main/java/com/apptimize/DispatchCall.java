/*
 * Captures the method, target, result and arguments of a hooked call when it is built, so the
 * dispatch can run later through call; the argument array is stored as passed, not copied.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One hooked call, handed to {@link HookRegistry#dispatch} when run.
 */
class DispatchCall implements Callable<Object> {
    private final Method method;
    private final Object target;
    private final Object result;
    private final Object[] args;

    DispatchCall(Method method, Object target, Object result, Object[] args) {
        this.method = method;
        this.target = target;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        return HookRegistry.dispatch(target, method, result, args);
    }
}
