package com.apptimize;

/**
 * Hands a model to each listener in turn to accept it (a newly received model); each listener runs the next step when
 * it is done, and the callback runs after the last one.
 */
public class NotifyListenersTask extends Counters {
    private final ListenerSet<EventResultListener> listeners;
    private final Counters callback;
    private final BaseModel model;
    private final int index;

    public NotifyListenersTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model) {
        this(listeners, callback, model, 0);
    }

    private NotifyListenersTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model, final int index) {
        this.listeners = listeners;
        this.callback = callback;
        this.model = model;
        this.index = index;
    }

    @Override
    public void run() {
        if (index < listeners.size()) {
            listeners.get(index).onAccepted(model, new NotifyListenersTask(listeners, callback, model, index + 1));
        } else if (callback != null) {
            callback.run();
        }
    }
}
