package com.apptimize;

/**
 * Hands a model to each listener in turn to reload what it needs (a stored model); each listener runs the next step when
 * it is done, and the callback runs after the last one.
 */
public class NotifyAllTask extends Counters {
    private final ListenerSet<EventResultListener> listeners;
    private final Counters callback;
    private final BaseModel model;
    private final int index;

    public NotifyAllTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model) {
        this(listeners, callback, model, 0);
    }

    private NotifyAllTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model, final int index) {
        this.listeners = listeners;
        this.callback = callback;
        this.model = model;
        this.index = index;
    }

    @Override
    public void run() {
        if (index < listeners.size()) {
            listeners.get(index).onRejected(model, new NotifyAllTask(listeners, callback, model, index + 1));
        } else if (callback != null) {
            callback.run();
        }
    }
}
