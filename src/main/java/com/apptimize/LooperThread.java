/*
 * Background HandlerThread named after SyncController and marked daemon, so it does not keep the
 * JVM alive on its own.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * Looper thread of the event stream's handler.
 */
class LooperThread extends HandlerThread {
    LooperThread(SyncController controller) {
        super(SyncController.class.getSimpleName());
        // Must run before start(), because Thread.setDaemon throws IllegalThreadStateException on
        // a thread that has already started.
        setDaemon(true);
    }
}
