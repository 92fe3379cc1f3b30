/*
 * Takes a snapshot of the main thread, found through Looper.getMainLooper(), and returns it as a
 * ThreadState holding the thread's state name and its stack.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Captures the state of the main thread for a stall report: its thread state and its stack.
 */
class MainThreadCapture implements Callable<ThreadState> {
    MainThreadCapture(PollingThread thread) {
    }

    @Override
    public ThreadState call() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder details = new StringBuilder();
        // Each frame is preceded by a newline, so the text starts with one, and an empty stack
        // gives an empty string.
        for (StackTraceElement element : main.getStackTrace()) {
            details.append('\n').append(element);
        }
        return new ThreadState(String.valueOf(main.getState()), details.toString());
    }
}
