/*
 * Two kinds of watching meet here. An attach-state listener refreshes a tracked view's children
 * when it returns to its window after being detached. Method hooks on a class loaded through the
 * app's class loader report views returned, cleared or removed for an object, and these reports
 * are fanned out to every ActivityViewListener. Hooks are installed once, in the constructor, and
 * only when HookRegistry is enabled. isLayout resolves its class lazily and caches it for the
 * whole process.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the tracked views and the view-bearing objects of the app.
 * <ul>
 * <li>A tracked view that comes back to its window has its children collected again.</li>
 * <li>With method hooks on, the methods of the view-bearing class (found through the app's class
 * loader) are hooked; what they report goes to the {@link ActivityViewListener}s.</li>
 * </ul>
 */
public class ViewMonitor {
    static final String tag = ViewMonitor.class.getSimpleName();
    // class and method names (string table entries, kept empty)
    private static final String[] NAMES = {"", "", "", "", ""};

    /**
     * Lazily resolved by isLayout under the class lock; null when the class is absent.
     */
    private static Class<?> layoutClass;
    /**
     * Set before the lookup, so a missing class is looked up only once per process.
     */
    private static boolean layoutResolved;

    private final ViewTrackerRegistry registry;
    private final ClassLoader classLoader;
    private final List<ActivityViewListener> listeners = new CopyOnWriteArrayList<ActivityViewListener>();
    /**
     * Weak sets, so views here can still be garbage-collected. observed keeps the listener from
     * being added twice, and detached holds views that have left their window.
     */
    private final Set<View> observed = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Set<View> detached = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * One listener instance is shared by every observed view.
     */
    private final View.OnAttachStateChangeListener attachListener = new AttachListener();

    public ViewMonitor(ViewTrackerRegistry registry, ClassLoader classLoader, ExecutionContext context) {
        this.registry = registry;
        this.classLoader = classLoader;
        registerHooks();
    }

    private void registerHooks() {
        // With hooks disabled, nothing is installed and the report methods below are never called
        // from hooks.
        if (!HookRegistry.isEnabled()) {
            return;
        }
        try {
            // The class is loaded without being initialised, through the app's class loader. Each
            // of the three method names gets its own handler bound to this monitor.
            Class<?> type = Class.forName(NAMES[1], false, classLoader);
            HookRegistry.addListenerToMethods(type, NAMES[2], new ViewAttachHandler(this));
            HookRegistry.addListenerToMethods(type, NAMES[3], new ViewRefreshHandler(this));
            HookRegistry.addListenerToMethods(type, NAMES[4], new ViewUpdateHandler(this));
        } catch (ClassNotFoundException e) {
            Logger.debug(tag, NAMES[1], e);
        }
    }

    private final class AttachListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View view) {
            synchronized (detached) {
                // Only a view that was seen detached counts as coming back. The first attach after
                // observe does nothing, because the view is not in detached yet.
                if (!detached.remove(view)) {
                    return;
                }
            }
            // The registry lookup runs outside the lock. A view with no handler is ignored.
            ViewHandler handler = registry.findHandler(view);
            if (handler != null) {
                handler.refreshChildren();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            synchronized (detached) {
                detached.add(view);
            }
        }
    }

    public void observe(View view) {
        synchronized (observed) {
            // Set.add returns false for a view that is already observed, so each view gets the
            // listener once.
            if (!observed.add(view)) {
                return;
            }
        }
        // The listener is added outside the lock.
        view.addOnAttachStateChangeListener(attachListener);
    }

    public static boolean isLayout(View view) {
        // The class lock makes the first lookup happen once. Later calls only read the cached
        // class.
        synchronized (ViewMonitor.class) {
            if (!layoutResolved) {
                layoutResolved = true;
                try {
                    layoutClass = Class.forName(NAMES[0]);
                } catch (ClassNotFoundException e) {
                    Logger.debug(tag, NAMES[0], e);
                }
            }
        }
        return layoutClass != null && layoutClass.isInstance(view);
    }

    public void addListener(ActivityViewListener listener) {
        listeners.add(listener);
    }

    /**
     * A hooked method of the object returned its view (null: the object has no view now).
     */
    void onViewReturned(Object target, View view) {
        for (ActivityViewListener listener : listeners) {
            // Each listener in turn gets reset when the view is null and attachView otherwise.
            if (view == null) {
                listener.reset(target);
            } else {
                listener.attachView(target, view);
            }
        }
    }

    /**
     * The object's views were taken down.
     */
    void onViewsCleared(Object target) {
        // Every listener is told to clear the object's views.
        for (ActivityViewListener listener : listeners) {
            listener.clear(target);
        }
    }

    /**
     * The object is gone.
     */
    void onTargetRemoved(Object target) {
        // Every listener is told to remove the object.
        for (ActivityViewListener listener : listeners) {
            listener.remove(target);
        }
    }
}
