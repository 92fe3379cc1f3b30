/*
 * Keeps at most one DataSetObserver per AdapterView, held in a WeakHashMap keyed by view. register
 * attaches an observer to the view's current adapter, and each change or invalidation of that
 * adapter calls refreshChildren on the observer's handler.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the handlers of adapter views in step with their data: when an adapter's data changes,
 * the handler collects the item views again.
 */
public class ListViewHandler {
    private final Map<AdapterView<?>, Observer> observers = new WeakHashMap<AdapterView<?>, Observer>();

    public ListViewHandler(ViewTrackerRegistry registry, ExecutionContext context) {
    }

    private static final class Observer extends DataSetObserver {
        private final Adapter adapter;
        /**
         * Not final, because register swaps in a new handler when the view keeps the same adapter.
         */
        private AdapterViewHandler handler;

        Observer(Adapter adapter, AdapterViewHandler handler) {
            this.adapter = adapter;
            this.handler = handler;
        }

        @Override
        public void onChanged() {
            handler.refreshChildren();
        }

        @Override
        public void onInvalidated() {
            handler.refreshChildren();
        }
    }

    public synchronized void register(AdapterView<?> view, AdapterViewHandler handler) {
        Adapter adapter = view.getAdapter();
        Observer observer = observers.get(view);
        // Same adapter: only the handler is replaced, so no second observer is registered and
        // refreshChildren still runs once per change.
        if (observer != null && observer.adapter == adapter) {
            observer.handler = handler;
            return;
        }
        // A changed adapter, including one that is now null, first loses the old observer so the
        // old adapter stops calling this handler.
        if (observer != null) {
            observer.adapter.unregisterDataSetObserver(observer);
            observers.remove(view);
        }
        // A view without an adapter is left with no observer until register is called again.
        if (adapter == null) {
            return;
        }
        observer = new Observer(adapter, handler);
        adapter.registerDataSetObserver(observer);
        observers.put(view, observer);
    }
}
