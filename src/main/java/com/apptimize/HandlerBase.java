/*
 * Splits a hook's single onCall into two overridable steps, onInvoke and then onResult, both given
 * the same method, target and arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A method hook with separate callbacks for the call and for its result; each call of the
 * hooked method reaches both.
 */
public abstract class HandlerBase extends MethodHook {
    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        // onInvoke always runs before onResult; both defaults do nothing, so a subclass overrides
        // only the step it needs.
        onInvoke(method, target, args);
        onResult(method, target, args, result);
    }

    public void onInvoke(Method method, Object target, Object[] args) {
    }

    public void onResult(Method method, Object target, Object[] args, Object result) {
    }
}
