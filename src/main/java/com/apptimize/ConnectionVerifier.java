/*
 * Keeps bridged objects in step between endpoints. A Bridge registers under its key, and
 * broadcastCall and broadcastChecksum send its calls and checksums to every peer Messenger.
 * receiveMessage hands each incoming message to one background queue, where handleMessage
 * dispatches it to the handle methods by kind. The peer list is shared between senders and that
 * queue, so every read or change of it holds its lock. The bridge registry is static, so all
 * endpoints in the process look up the same bridges.
 */
package com.apptimize;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoint of this process for the {@link Bridge}s: sends their calls and checksums to the peer
 * endpoints over {@link Messenger}s and checks and applies the ones it receives.
 * <p>
 * Message kinds (<code>what</code>; <code>replyTo</code> is the sender's endpoint):
 * 1 call <code>obj = {key, name, checksum, args}</code>; 2 checksum <code>obj = {key, checksum}</code>;
 * 3 add the peer <code>replyTo</code>; 4 remove the peer <code>replyTo</code>;
 * 5 hello from the peer <code>replyTo</code> (added, and answered with a 3); 6 drop all peers.
 * A received call is checked against the local copy's checksum; on a mismatch it is reported
 * and, if it came from another endpoint, applied to the local copy.
 * The endpoint is its own first peer, so a process with one endpoint checks its own messages.
 * </p>
 */
class ConnectionVerifier extends MessengerBridge {
    static final String logTag = ConnectionVerifier.class.getSimpleName();

    private static final Map<String, Bridge> bridges = new HashMap<String, Bridge>();
    /**
     * Set by each constructor, so current() returns the most recently built endpoint; it is
     * volatile so other threads see the newest value.
     */
    private static volatile ConnectionVerifier current;

    final Context context;
    final SyncManager diagnostics;
    final MessageRouter router;
    private final Messenger messenger;
    private final List<Messenger> peers = new ArrayList<Messenger>();

    ConnectionVerifier(Context context, SyncManager diagnostics) {
        this.context = context;
        this.diagnostics = diagnostics;
        // The router's Handler needs a running looper, so a dedicated daemon thread is started for
        // it before the router is built.
        HandlerThread thread = new HandlerThread(logTag);
        thread.setDaemon(true);
        thread.start();
        this.router = new MessageRouter(this, thread.getLooper());
        this.messenger = new Messenger(router);
        // The endpoint starts as its own peer, so every broadcast is also delivered back to it and
        // checked against the local copy.
        peers.add(messenger);
        current = this;
    }

    static ConnectionVerifier current() {
        return current;
    }

    static void register(Bridge bridge) {
        synchronized (bridges) {
            bridges.put(bridge.getKey(), bridge);
        }
    }

    private static Bridge lookup(String key) {
        synchronized (bridges) {
            return bridges.get(key);
        }
    }

    /** Sends the call of a bridge to every peer. */
    void broadcastCall(Bridge bridge, String name, long checksum, Object[] args) {
        Message msg = Message.obtain(null, 1);
        msg.obj = new Object[]{bridge.getKey(), name, checksum, args};
        msg.replyTo = messenger;
        sendMessage(msg);
    }

    /** Sends the checksum of the copy under <code>name</code> to every peer. */
    @Override
    void broadcastChecksum(String name, long checksum) {
        Message msg = Message.obtain(null, 2);
        msg.obj = new Object[]{name, checksum};
        msg.replyTo = messenger;
        sendMessage(msg);
    }

    @Override
    void receiveMessage(Message msg) {
        // All received messages go to the single queue keyed by logTag, so they are processed one
        // at a time, in arrival order, off the router thread.
        DatabaseQueue.submit(logTag, new VerifierMessageTask(this, msg));
    }

    @Override
    void sendMessage(Message msg) {
        List<Messenger> targets;
        synchronized (peers) {
            targets = new ArrayList<Messenger>(peers);
        }
        for (Messenger peer : targets) {
            // Each peer gets its own copy from Message.obtain(msg), since one Message cannot be
            // sent twice. The loop runs over a snapshot, so send() can remove a dead peer without
            // disturbing the iteration.
            send(peer, Message.obtain(msg));
        }
    }

    @Override
    Messenger getMessenger() {
        return messenger;
    }

    void handleMessage(Message msg) {
        new MessageDispatchTask(router, msg).run();
    }

    void handleCall(Message msg) {
        // The call array holds {bridge key, name, sender checksum, args}; a call whose key has no
        // registered bridge is dropped.
        Object[] call = (Object[]) msg.obj;
        Bridge bridge = lookup((String) call[0]);
        if (bridge == null) {
            return;
        }
        String name = (String) call[1];
        // A matching checksum means the local copy is already in step, and a call from this
        // endpoint's own messenger is never reapplied. For example, local 42 against sent 42 stops
        // here. Local 42 against sent 7 from another peer is reported by verify and then applied.
        if (verify(bridge, name, (Long) call[2]) || messenger.equals(msg.replyTo)) {
            return;
        }
        bridge.apply(name, (Object[]) call[3]);
    }

    void handleChecksum(Message msg) {
        Object[] ping = (Object[]) msg.obj;
        Bridge bridge = lookup((String) ping[0]);
        if (bridge != null) {
            // The key is passed again as the name that a mismatch report carries.
            verify(bridge, (String) ping[0], (Long) ping[1]);
        }
    }

    void handleAddPeer(Message msg) {
        if (msg.replyTo != null) {
            addPeer(msg.replyTo);
        }
    }

    void handleRemovePeer(Message msg) {
        synchronized (peers) {
            peers.remove(msg.replyTo);
        }
    }

    void handleHello(Message msg) {
        if (msg.replyTo == null) {
            return;
        }
        addPeer(msg.replyTo);
        // The reply is kind 3, so the greeter adds this endpoint in turn, and each side ends up
        // holding the other as a peer.
        Message reply = Message.obtain(null, 3);
        reply.replyTo = messenger;
        send(msg.replyTo, reply);
    }

    void handleDropPeers() {
        synchronized (peers) {
            peers.clear();
        }
    }

    /** Returns true when the copy's checksum matches; reports the mismatch otherwise. */
    private boolean verify(Bridge bridge, String name, long msgChecksum) {
        Long myChecksum = bridge.localChecksum();
        // A null local checksum returns false without any report, and equal values return true.
        // The Long is unboxed for the comparison.
        if (myChecksum == null || myChecksum == msgChecksum) {
            return myChecksum != null;
        }
        new ChecksumReportTask(this, name, msgChecksum, myChecksum).run();
        return false;
    }

    private void addPeer(Messenger peer) {
        synchronized (peers) {
            // Duplicates are skipped, so a peer that says hello twice still receives each
            // broadcast only once.
            if (!peers.contains(peer)) {
                peers.add(peer);
            }
        }
    }

    private void send(Messenger peer, Message msg) {
        try {
            peer.send(msg);
        } catch (RemoteException e) {
            // A RemoteException drops the peer from the list, so later broadcasts skip it until it
            // says hello again.
            Logger.warn(logTag, String.valueOf(peer), e);
            synchronized (peers) {
                peers.remove(peer);
            }
        }
    }
}
