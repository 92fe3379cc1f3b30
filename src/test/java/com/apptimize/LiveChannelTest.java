/*
 * Runs the SDK against ServerStub and watches the live channel through the messages and pairing
 * requests the stub records. EnvironmentUtils keeps its debuggable answer in a static field, so
 * setUp and tearDown both clear it; tearDown also stops the stub after resetting the SDK.
 * Developer mode is switched by the app's FLAG_DEBUGGABLE, by ClientFlags.disableDeveloperMode or
 * by the stored boolean. probeReachesServer tells whether a custom event gets through.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.ServerStub;

/** The live channel with the server stand-in, the config preview and the developer-mode gate. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveChannelTest {
    private ServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = ServerStub.start(0);
        forgetDebuggable();
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.reset();
        stub.stop();
        forgetDebuggable();
    }

    /** The SDK caches whether the app is debuggable; each test starts from a fresh look. */
    private static void forgetDebuggable() throws Exception {
        Field cached = EnvironmentUtils.class.getDeclaredField("debuggable");
        cached.setAccessible(true);
        // Setting the static to null makes the next check read the application flags again.
        cached.set(null, null);
    }

    /** Developer mode the way the code allows it: a debuggable app. */
    private static void debuggableApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is OR-ed into the live ApplicationInfo, so it stays set until a test clears it
        // explicitly.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private List<String> awaitMessages(int count) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round. It
        // returns the list even when it is still short.
        for (int i = 0; i < 200 && stub.messages().size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return stub.messages();
    }

    private static boolean anyContains(List<String> messages, String text) {
        for (String m : messages) {
            if (m.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** In developer mode the live channel starts, polls for commands and sends the SDK's messages. */
    @Test
    public void liveChannelSendsEventsKeysAndVariables() throws Exception {
        debuggableApp();
        ExperimentController c = TestSdk.start(stub.url());
        EventReporter reporter = c.getEventTracker();

        // a custom event goes out at once, inside the envelope
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("price", 3);
        reporter.reportEvent("buy", EventData.CUSTOM, props);
        // The integer property is written as a JSON number, hence "price":3 without quotes.
        assertTrue(anyContains(awaitMessages(1), "\"price\":3"));

        // the app's attributes: their key list goes out without the envelope
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("color", "red");
        c.recordEvents(attributes);
        // Only the attribute names are sent, so the JSON array of the single key appears.
        assertTrue(anyContains(awaitMessages(2), "[\"color\"]"));

        // the variable list
        ApptimizeVar.createString("greeting", "hello");
        reporter.sendVariables();
        assertTrue(anyContains(awaitMessages(3), "hello"));

        // named and timestamp messages wait in the ring buffer until the server starts the stream
        reporter.sendNamed("screen-one");
        reporter.sendTimestamp(1234567L);
        // This custom event is sent at once. Waiting for a fourth message therefore shows the two
        // held messages were passed over, not merely slow.
        reporter.reportEvent("after", EventData.CUSTOM, new HashMap<String, Object>());
        List<String> sent = awaitMessages(4);
        assertFalse(anyContains(sent, "screen-one"));
        assertFalse(anyContains(sent, "1234567"));
    }

    /**
     * A previewed configuration is attached, then the server's commands flush it (first call)
     * and revert to the base model (second call).
     */
    @Test
    public void previewIsFlushedAndRevertedByServerCommands() throws Exception {
        debuggableApp();
        ExperimentController c = TestSdk.start(stub.url());
        Field field = ExperimentManager.class.getDeclaredField("experimentEngine");
        field.setAccessible(true);
        ExperimentEngine engine = (ExperimentEngine) field.get(c.getEngine());

        // Attaching through the manager leaves a pending model on the engine read just above.
        c.getEngine().attachSource(new ResponseModel());
        assertTrue(engine.hasPending());
        // with the hidden names every command reaches the flush branch
        stub.queueCommand("{\"\":\"\"}");
        stub.queueCommand("{\"\":\"\"}");
        // Polls up to ten seconds for both queued commands to be handled and hasPending to turn
        // false.
        for (int i = 0; i < 200 && engine.hasPending(); i++) {
            Thread.sleep(50);
        }
        assertFalse(engine.hasPending());
    }

    /**
     * The developer-mode gate keeps the live channel closed unless the code's own conditions
     * open it (a debuggable app, the stored flag); the disabling flag wins; a clipboard code is never
     * taken without the app's restrictions, and nothing passes the pairing check.
     */
    @Test
    public void developerModeGateKeepsLiveChannelClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // plain release app, with a pairing code on the clipboard
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "0123456789abcdef"));
        assertFalse(liveChannelOpens());
        // No pairing request reaches the stub, so the clipboard code was never sent for checking.
        assertTrue(stub.pairingRequests().isEmpty());
        // leaving offline mode does not open it either
        Apptimize.setOfflineMode(true);
        Apptimize.setOfflineMode(false);
        // Draining the SDK thread lets the offline-mode change finish before the probe runs.
        TestSdk.drainSdkThread();
        // Probes through the running Apptimize.instance without starting the SDK again.
        assertFalse(probeReachesServer(Apptimize.instance));
        // and what would go on it is not kept
        assertTrue(Apptimize.instance.getEventTracker().transport.isIdle());

        // the disabling flag wins over a debuggable app
        debuggableApp();
        // Clearing the cache after setting the flag makes the gate see a debuggable app, so only
        // disableDeveloperMode can keep the channel closed.
        forgetDebuggable();
        ClientFlags.disableDeveloperMode = true;
        try {
            assertFalse(liveChannelOpens());
        } finally {
            ClientFlags.disableDeveloperMode = false;
        }

        // the stored developer-mode flag (under its hidden, empty name) opens it
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        forgetDebuggable();
        StorageManager.getInstance().putBoolean(app, "", true);
        assertTrue(liveChannelOpens());
    }

    /** Starts the SDK and tells whether a message sent on the live channel reaches the server. */
    private boolean liveChannelOpens() throws Exception {
        // Each call starts the SDK anew, so the gate is evaluated again under the current
        // conditions.
        return probeReachesServer(TestSdk.start(stub.url()));
    }

    private boolean probeReachesServer(ExperimentController c) throws Exception {
        int before = stub.messages().size();
        c.getEventTracker().reportEvent("probe", EventData.CUSTOM, new HashMap<String, Object>());
        // Waits up to 30 rounds of 50 ms (1.5 seconds) for the count to grow. A closed channel
        // therefore returns false only after that delay.
        for (int i = 0; i < 30 && stub.messages().size() == before; i++) {
            Thread.sleep(50);
        }
        return stub.messages().size() > before;
    }
}
