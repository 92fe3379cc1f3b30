/*
 * Turns messages on its looper into ControlMessageTasks posted to the TaskDispatcher, which route
 * them by kind to the Controller. The Controller forwards commands, queued messages and flushes to
 * the EventReporter. It ignores them when there is no reporter or when obj is not a JSONObject.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Receives control messages for the dashboard connection and routes them on the SDK thread
 * (see {@link ControlMessageTask}): 1 a server command, 2 a message to send, 4 flush,
 * 3 restart the transport (reset first when arg1 != 0), 5 the kill switch.
 */
class ControlHandler extends Handler {
    private static final String TAG = ControlHandler.class.getSimpleName();

    /** What the control messages act on: the dashboard connection of the event reporter. */
    static class Controller {
        final EventReporter reporter;
        final ExecutionContext config;
        final Transport transport;
        /**
         * Volatile, so a change made on one thread is seen by tasks that run on another.
         */
        volatile boolean disabled;

        Controller(EventReporter reporter, ExecutionContext config) {
            this.reporter = reporter;
            this.config = config;
            // The transport is captured once from the reporter and is null when no reporter was
            // given.
            this.transport = reporter != null ? reporter.transport : null;
        }

        void handleCommand(Message msg) {
            if (reporter != null && msg.obj instanceof JSONObject) {
                reporter.handleServerCommand((JSONObject) msg.obj, config);
            }
        }

        void enqueueMessage(Message msg) {
            if (reporter != null && msg.obj instanceof JSONObject) {
                reporter.enqueue((JSONObject) msg.obj);
            }
        }

        void flush() {
            if (reporter != null) {
                reporter.flush();
            }
        }
    }

    final Controller controller;

    ControlHandler(Looper looper, Controller controller) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        // The message is copied because the Handler recycles the original once handleMessage
        // returns, while the task runs later.
        TaskDispatcher.post(new ControlMessageTask(this, Message.obtain(msg)));
    }

    void handleUnknown(Message msg) {
        Log.warn(TAG, String.valueOf(msg.what));
    }
}
