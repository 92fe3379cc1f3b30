package com.apptimize;

import android.os.HandlerThread;

/**
 * Looper thread of the event stream's handler.
 */
class LooperThread extends HandlerThread {
    final SyncController controller;

    LooperThread(SyncController controller) {
        super(SyncController.class.getSimpleName());
        this.controller = controller;
        setDaemon(true);
    }
}
