/*
 * Starts the SDK under Robolectric the way an app does and clears the static state it leaves
 * behind, so each test begins from a fresh instance. start calls reset, runs setup, then pumps the
 * main looper until Apptimize.instance is set. The two drain helpers queue empty tasks that tests
 * use to wait for work already queued on the SDK thread, and then on the core executor.
 */
package com.apptimize;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: starts the SDK as an app does, and clears its static state between tests. */
final class TestSdk {
    private TestSdk() {
    }

    /** Calls setup with the app key (and the server URL, if any) and waits until the controller is set. */
    static ExperimentController start(String serverUrl) throws InterruptedException {
        reset();
        Properties properties = new Properties();
        if (serverUrl != null) {
            // with the hidden property names, the server URL stands under the empty key
            properties.setProperty("", serverUrl);
        }
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "test-app-key", null, properties);
        // Up to 100 passes of 50 ms, about 5 s. Idling the main looper on each pass lets work
        // posted there run. If setup never finishes, start returns null rather than throwing.
        for (int i = 0; i < 100 && Apptimize.instance == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return Apptimize.instance;
    }

    /** Waits until the SDK thread has run what was queued before this call. */
    static void drainSdkThread() {
        TaskDispatcher.runOnThread(new Counters() {
            @Override
            public void run() {
            }
        });
    }

    /** Waits until the SDK thread, then the event stream's executor, have run what was queued before this call. */
    static void drainEventStream() throws InterruptedException {
        drainSdkThread();
        CountDownLatch done = new CountDownLatch(1);
        Apptimize.core.executor.execute(done::countDown);
        // The result of await is ignored, so after 10 s the test goes on without failing here.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Stops the SDK of the previous test so the next setup starts from scratch. */
    static void reset() {
        if (Apptimize.active) {
            Apptimize.disable();
        }
        // This is checked whether or not the SDK was active, since current can still hold a
        // SyncManager either way.
        SyncManager watchdogOwner = SyncManager.current.get();
        if (watchdogOwner != null) {
            watchdogOwner.stop();
        }
        Apptimize.instance = null;
        Apptimize.core = null;
        Apptimize.variables.clear();
        TaskDispatcher dispatcher = TaskDispatcher.instance;
        if (dispatcher != null) {
            dispatcher.running = false;
            TaskDispatcher.post(new Counters() {
                @Override
                public void run() {
                }
            });
            TaskDispatcher.instance = null;
        }
    }
}
