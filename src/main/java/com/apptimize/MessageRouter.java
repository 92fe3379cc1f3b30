/*
 * Android Handler, running on the looper it is given, that passes each message to its
 * ConnectionVerifier.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler behind the {@link ConnectionVerifier}'s messenger: hands each incoming message to it.
 */
class MessageRouter extends Handler {
    final ConnectionVerifier owner;

    MessageRouter(ConnectionVerifier owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Message.obtain(msg) hands over a copy, because the looper recycles the original once
        // handleMessage returns.
        owner.receiveMessage(Message.obtain(msg));
    }

    void handleUnknown(Message msg) {
        // Logs only the message's what code, under the verifier's tag.
        Logger.warn(ConnectionVerifier.logTag, String.valueOf(msg.what));
    }
}
