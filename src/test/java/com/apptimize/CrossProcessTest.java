/*
 * Drives ConnectionVerifier's Messenger as another process would. A peer Handler on its own thread
 * records every message sent back to it, and fromPeer posts messages whose replyTo is that peer.
 * startAndConnect must run first in each test: it starts the SDK, sends the hello (what 5) and
 * consumes the add reply (what 3), so later next() calls see only the messages under test.
 * Checksum pings use what 2, calls use what 1 and removal uses what 4. Mismatch reports are read
 * back from SyncManager's log, and tearDown resets the SDK and quits the peer thread.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The state shared with the app's other processes. Robolectric runs one process: the other
 * process's endpoint is a Messenger over a Handler on its own thread (the peer).
 * The names the builders bind are hidden (empty), so the code's own builders give an empty
 * method map: a received call is checked and routed but finds no method to apply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CrossProcessTest {
    /**
     * Filled on the peer thread and drained on the test thread, so it must be a thread-safe queue.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
    private HandlerThread peerThread;
    private Messenger peer;

    @After
    public void tearDown() {
        TestSdk.reset();
        if (peerThread != null) {
            peerThread.quit();
        }
    }

    /** Starts the SDK and the other process's endpoint, announced to this process's (hello, answered with an add). */
    private ConnectionVerifier startAndConnect() throws Exception {
        assertNotNull(TestSdk.start(null));
        ConnectionVerifier verifier = ConnectionVerifier.current();
        assertNotNull(verifier);
        peerThread = new HandlerThread("peer");
        peerThread.start();
        peer = new Messenger(new Handler(peerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the Looper recycles the original once
                // handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        // what 5 with replyTo set to the peer registers it. The verifier answers with what 3,
        // carrying its own Messenger as replyTo.
        fromPeer(verifier, 5, null);
        Message added = next();
        assertEquals(3, added.what);
        assertEquals(verifier.getMessenger(), added.replyTo);
        return verifier;
    }

    private void fromPeer(ConnectionVerifier verifier, int what, Object obj) throws Exception {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = peer;
        verifier.getMessenger().send(msg);
    }

    private Message next() throws InterruptedException {
        // Each wait is bounded to five seconds. A null means nothing arrived in time, and the test
        // fails.
        Message msg = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(msg);
        return msg;
    }

    private static ExperimentEngine engine() throws Exception {
        // Finds the engine by field type, not by name, so the first ExperimentEngine-typed field
        // declared on ExperimentManager is taken. If there is none, it throws AssertionError.
        for (Field field : ExperimentManager.class.getDeclaredFields()) {
            if (field.getType() == ExperimentEngine.class) {
                field.setAccessible(true);
                return (ExperimentEngine) field.get(Apptimize.instance.getEngine());
            }
        }
        throw new AssertionError();
    }

    private static List<String> reports() {
        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SyncManager.tag)) {
            // Only log lines beginning with the checksum key count as mismatch reports.
            if (item.msg.startsWith(Keys.CHECKSUM.toString())) {
                reports.add(item.msg);
            }
        }
        return reports;
    }

    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> awaitReports(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. It returns whatever has arrived even
        // if that is fewer than count, leaving the size check to the caller.
        for (int i = 0; i < 100 && reports().size() < count; i++) {
            Thread.sleep(50);
        }
        return reports();
    }

    @Test
    public void messagesAreRoutedAndAMismatchedCopyIsReported() throws Exception {
        ConnectionVerifier verifier = startAndConnect();
        ExperimentEngine engine = engine();
        Bridge bridge = new ReflectionBuilder(engine).build(Apptimize.instance.getSettings());
        long mine = engine.getChecksum();

        // this copy's checksum reaches the other process
        bridge.sendChecksum(mine);
        Message ping = next();
        assertEquals(2, ping.what);
        // A ping's obj is an Object[] holding the bridge key, then the checksum.
        assertEquals(bridge.getKey(), ((Object[]) ping.obj)[0]);
        assertEquals(mine, ((Object[]) ping.obj)[1]);

        // a copy with the engine's checksum passes; one that differs is reported with both checksums
        fromPeer(verifier, 2, new Object[]{bridge.getKey(), mine});
        // Only this second message differs, so exactly one report is expected. The report ends
        // with the received checksum followed by the local one: for mine = 10 it ends in "1710".
        fromPeer(verifier, 2, new Object[]{bridge.getKey(), mine + 7});
        List<String> reports = awaitReports(1);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith(Keys.CHECKSUM + bridge.getKey()));
        assertTrue(reports.get(0).endsWith(String.valueOf(mine + 7) + mine));

        // a call whose checksum differs is reported too (its method name is the hidden one)
        fromPeer(verifier, 1, new Object[]{bridge.getKey(), "", mine + 9, new Object[0]});
        reports = awaitReports(2);
        assertEquals(2, reports.size());
        assertTrue(reports.get(1).endsWith(String.valueOf(mine + 9) + mine));

        // removed: the other process hears no more; an unknown kind is logged by the router
        fromPeer(verifier, 4, null);
        fromPeer(verifier, 99, null);
        // Both messages go to the same Handler in order, so once "99" is logged, the removal sent
        // before it has also been handled.
        for (int i = 0; i < 100 && !logged(ConnectionVerifier.logTag, "99"); i++) {
            Thread.sleep(50);
        }
        assertTrue(logged(ConnectionVerifier.logTag, "99"));
        bridge.sendChecksum(mine);
        // After removal sendChecksum reaches nobody, so a 300 ms poll comes back null.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aStateChangeTravelsThroughTheBridgeToTheReceiversRestore() throws Exception {
        ConnectionVerifier verifier = startAndConnect();
        ExperimentEngine engine = engine();
        Bridge bridge = new ReflectionBuilder(engine).build(Apptimize.instance.getSettings());

        // the receiving copy holds a previewed model
        engine.attach(new ResponseModel());
        assertTrue(engine.hasPending());

        // the owner reverts to its base model: revertToBase sends a null model, as here
        bridge.send("", engine.getChecksum(), new Object[]{null});
        Message call = next();
        assertEquals(1, call.what);
        Object[] parts = (Object[]) call.obj;
        assertEquals(bridge.getKey(), parts[0]);
        // Index 2 carries the sender's checksum and index 3 the arguments, while replyTo names
        // this process's Messenger.
        assertEquals(engine.getChecksum(), parts[2]);
        assertEquals(verifier.getMessenger(), call.replyTo);
        Object[] args = (Object[]) parts[3];
        assertEquals(1, args.length);

        // the receiver's entry for that call (bound under a hidden name) restores the base model
        engine.onResponseMap((Map<Object, Object>) args[0]);
        assertFalse(engine.hasPending());
    }

    @Test
    public void aCallOfAProcessThatDoesNotOwnTheStateGoesToTheOwner() throws Exception {
        startAndConnect();
        ExperimentManager manager = Apptimize.instance.getEngine();
        // MethodBinder builds the manager's OwnerBridge, whose sendToOwner forwards a call (what
        // 1) to the connected peer.
        OwnerBridge binder = new MethodBinder(manager).build(Apptimize.instance.getSettings());

        binder.sendToOwner("", 1);
        Message call = next();
        assertEquals(1, call.what);
        Object[] parts = (Object[]) call.obj;
        assertEquals(binder.getKey(), parts[0]);
        // The single integer argument arrives unchanged as the first element of the argument array
        // at index 3.
        assertEquals(1, ((Object[]) parts[3])[0]);
    }
}
