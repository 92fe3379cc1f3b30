/*
 * Task that, when run, hands its captured android Message to the owner's handleMessage on
 * whichever thread runs it.
 */
package com.apptimize;

import android.os.Message;

class VerifierMessageTask extends Counters {
    final Message message;
    final ConnectionVerifier owner;

    VerifierMessageTask(ConnectionVerifier owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        owner.handleMessage(message);
    }
}
