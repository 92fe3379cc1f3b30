/*
 * Checks two things done at SDK start through TestSdk. The first is cache-directory cleanup
 * together with the per-process device-list gate. The second is the PollingThread watchdog, which
 * must stop on interrupt and report a stalled main thread. The watchdog is picked out of all live
 * threads by its owner being SyncManager.current, which tells a new start's watchdog apart from an
 * older one. Stall reports are found in SyncManager's log by the POLLING key name, and tearDown
 * resets the SDK between tests.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Session diagnostics of the config cache, and the hang watchdog. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiagnosticsTest {

    @After
    public void tearDown() {
        TestSdk.reset();
    }

    /**
     * The main process runs and cleans old caches at start; another process runs only when
     * the stored device list names this device.
     */
    @Test
    public void configCacheEnablesListedDevicesAndCleansCaches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File stale = new File(app.getCacheDir(), "stale-config");
        // createNewFile must return true, which proves the file was absent before and that start
        // is what removed it.
        assertTrue(stale.createNewFile());
        assertNotNull(TestSdk.start(null));
        assertFalse(stale.exists());

        // this process is not the app's main process
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":other", android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // start returns null when the SDK declines to run in this process, and the core stays
        // disabled and uninitialized.
        assertNull(TestSdk.start(null));
        assertFalse(Apptimize.core.isEnabled());
        assertFalse(Apptimize.core.isInitialized());

        // the device lists stand under their hidden (empty) name; listed, the SDK starts here too
        StorageManager.getInstance().putString(app, "", "[\"" + DeviceIdentifier.getDeviceId() + "\"]");
        TestSdk.start(null);
        assertTrue(Apptimize.core.isEnabled());
        assertTrue(Apptimize.core.isInitialized());
    }

    private static PollingThread watchdog() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching the owner to the current SyncManager skips a watchdog left over from an
            // earlier start.
            if (thread instanceof PollingThread && thread.isAlive()
                    && ((PollingThread) thread).owner == SyncManager.current.get()) {
                return (PollingThread) thread;
            }
        }
        return null;
    }

    private static boolean stallReported() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SyncManager.tag)) {
            if (item.msg.startsWith(Keys.POLLING.name())) {
                return true;
            }
        }
        return false;
    }

    /** The watchdog started with the SDK stops when interrupted, and reports a stalled main thread. */
    @Test
    public void watchdogStopsOnInterruptAndReportsStall() throws Exception {
        TestSdk.start(null);
        PollingThread first = watchdog();
        assertNotNull(first);
        // let a probe of this round run on the main thread, so the round itself sees no stall
        int seen = PollingThread.getMainProbeCount(first);
        // Idles the main looper every 50 ms, up to 150 rounds, until the main-probe count moves.
        // That means the probe the watchdog posted has run.
        for (int i = 0; i < 150 && PollingThread.getMainProbeCount(first) == seen; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        TestSdk.drainSdkThread();
        SyncManager.current.get().stop();
        // stop must interrupt the watchdog so that it ends within the two-second join, and the
        // round that ran must not have reported a stall.
        first.join(2000);
        assertFalse(first.isAlive());
        assertFalse(stallReported());

        // a new start runs a new watchdog; the main looper is left alone, so its probe never runs
        TestSdk.start(null);
        PollingThread second = watchdog();
        assertNotNull(second);
        // With the main looper never idled, the probe cannot run. The loop waits up to fifteen
        // seconds for the stall report.
        for (int i = 0; i < 300 && !stallReported(); i++) {
            Thread.sleep(50);
        }
        assertTrue(stallReported());
        // After reporting, this second watchdog is expected to end by itself within two seconds.
        second.join(2000);
        assertFalse(second.isAlive());
    }
}
