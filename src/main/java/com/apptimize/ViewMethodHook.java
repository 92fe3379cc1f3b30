/*
 * Method hook that reacts to calls on View targets. It defers the work to the hooks' scheduler,
 * where the view's handler is looked up in the registry and its click actions fire.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Listener on a click method of View: fires the click actions of the clicked view's tracker, on
 * the main thread.
 */
class ViewMethodHook extends MethodHook {
    private final ViewEventHooks hooks;

    ViewMethodHook(ViewEventHooks hooks, Object token) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        // Calls whose target is not a View are ignored.
        if (!(target instanceof View)) {
            return;
        }
        final View view = (View) target;
        // The handler is looked up when the task runs, not when the call happens. A view with no
        // handler then does nothing.
        hooks.scheduler.run(new Runnable() {
            @Override
            public void run() {
                ViewHandler handler = hooks.registry.findHandler(view);
                if (handler != null) {
                    handler.fireClickActions();
                }
            }
        });
    }
}
