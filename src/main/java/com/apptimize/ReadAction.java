package com.apptimize;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Captures the state of the main thread for a stall report: its thread state and its stack.
 */
class ReadAction implements Callable<ServerState> {
    ReadAction(PollingThread thread) {
    }

    @Override
    public ServerState call() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder details = new StringBuilder();
        for (StackTraceElement element : main.getStackTrace()) {
            details.append('\n').append(element);
        }
        return new ServerState(String.valueOf(main.getState()), details.toString());
    }
}
