/*
 * Dispatches a Message by its what code to one of six handlers on the router's owner: call,
 * checksum, add peer, remove peer, hello and drop peers. Any other code goes to the router's
 * unknown-message handler.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Counters {
    final Message message;
    final MessageRouter router;

    MessageDispatchTask(MessageRouter router, Message message) {
        this.router = router;
        this.message = message;
    }

    @Override
    public void run() {
        boolean flag = Settings.flag;

        // Each case returns unless the flag is set, in which case it falls through to the next one.
        switch(message.what) {
            case 1:
                router.owner.handleCall(message);
                if(!flag) {
                    return;
                }
            case 2:
                router.owner.handleChecksum(message);
                if(!flag) {
                    return;
                }
            case 3:
                router.owner.handleAddPeer(message);
                if(!flag) {
                    return;
                }
            case 4:
                router.owner.handleRemovePeer(message);
                if(!flag) {
                    return;
                }
            case 5:
                router.owner.handleHello(message);
                if(!flag) {
                    return;
                }
            case 6:
                router.owner.handleDropPeers();
                if(!flag) {
                    return;
                }
        // This is reached directly only for codes outside 1 to 6. Example: what = 3 with the flag
        // clear calls only handleAddPeer; with the flag set, handleAddPeer, handleRemovePeer,
        // handleHello, handleDropPeers and then handleUnknown all run.
        default:
            router.handleUnknown(message);
        }
    }
}
