/*
 * Reacts to a call of AdapterView's item-click method and ignores targets that are not adapter
 * views. For an adapter view it posts a registry lookup of the view's handler to the hooks'
 * scheduler, and fires that handler's item-click actions if one is found.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

/**
 * Listener on the item-click method of AdapterView: fires the item-click actions of the adapter
 * view's tracker, on the main thread.
 */
class AdapterViewMethodHook extends MethodHook {
    private final ViewEventHooks hooks;

    AdapterViewMethodHook(ViewEventHooks hooks, Object token) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Method method, Object target, Object[] args, Object result) {
        if (!(target instanceof AdapterView)) {
            return;
        }
        final AdapterView<?> view = (AdapterView<?>) target;
        hooks.scheduler.run(new Runnable() {
            @Override
            public void run() {
                // Null when the registry tracks no handler for this view; then nothing fires.
                ViewHandler handler = hooks.registry.findHandler(view);
                if (handler != null) {
                    handler.fireItemClickActions();
                }
            }
        });
    }
}
