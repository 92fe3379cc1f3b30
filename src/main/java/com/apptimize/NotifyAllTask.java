/*
 * NotifyListenersTask preset to the reload path: it starts at listener 0 with accept set to false,
 * so each listener's onRejected receives the model.
 */
package com.apptimize;

/**
 * Hands a model to each listener in turn to reload what it needs (a stored model); each listener runs the next step when
 * it is done, and the callback runs after the last one.
 */
public class NotifyAllTask extends NotifyListenersTask {
    public NotifyAllTask(final ListenerSet<EventResultListener> listeners, final Counters callback, final BaseModel model) {
        super(listeners, callback, model, false, 0);
    }
}
