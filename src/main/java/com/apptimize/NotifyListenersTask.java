/*
 * Walks a listener set in continuation-passing style. Each run handles one index and hands that
 * listener a fresh task for the next index, so the chain moves on only when a listener runs the
 * task it was given. The accept flag picks onAccepted or onRejected for every listener. After the
 * last index, the callback runs if there is one.
 */
package com.apptimize;

/**
 * Hands a model to each listener in turn to accept it (a newly received model); each listener runs the next step when
 * it is done, and the callback runs after the last one.
 */
public class NotifyListenersTask extends Counters {
    private final ListenerSet<EventResultListener> listeners;
    private final Counters callback;
    private final BaseModel model;
    private final boolean accept;
    private final int index;

    public NotifyListenersTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model) {
        this(listeners, callback, model, true, 0);
    }

    /**
     * @param accept true to have the listeners accept the model, false to have them reload what they need from it
     */
    NotifyListenersTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model,
                        final boolean accept, final int index) {
        this.listeners = listeners;
        this.callback = callback;
        this.model = model;
        this.accept = accept;
        this.index = index;
    }

    @Override
    public void run() {
        // An empty set goes straight to the callback; the size is read again at each step, so each
        // step sees the set as it stands then.
        if (index < listeners.size()) {
            // Example with two listeners: task 0 calls listener 0 with task 1, task 1 calls
            // listener 1 with task 2, and task 2 runs the callback. A listener that never runs its
            // task stops the chain there.
            Counters next = new NotifyListenersTask(listeners, callback, model, accept, index + 1);
            if (accept) {
                listeners.get(index).onAccepted(model, next);
            } else {
                listeners.get(index).onRejected(model, next);
            }
        } else if (callback != null) {
            callback.run();
        }
    }
}
