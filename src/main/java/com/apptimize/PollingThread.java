/*
 * Watches the main thread and the task dispatcher for stalls by comparing probe counters across a
 * timed wait. The counters are private and volatile, so code outside this class reads and writes
 * them only through the static accessors. A stall is captured, posted as a report through the
 * current SyncManager, and then ends the loop, so one run makes at most one report.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * Watchdog thread.
 * <p>
 * Each round it posts a task to the main thread and another to the task dispatcher,
 * waits for the interval and then compares the main-thread and dispatcher probe counters.
 * If either counter has not changed, it reports the state and stops.
 * </p>
 */
class PollingThread extends Thread {
    /**
     * Null when the process has no main looper, in which case run returns at once.
     */
    private final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    /**
     * Marked volatile so that writes made from other threads through the static setters are seen
     * by the comparison in run.
     */
    private volatile int mainProbeCount = 0;
    private volatile int dispatcherProbeCount = 0;
    private final int intervalMs;
    private final PollingTask mainProbe = new MainThreadProbe(this);
    private final PollingTask dispatcherProbe = new DispatcherProbe(this);
    final SyncManager owner;

    private PollingThread(SyncManager owner, int intervalMs) {
        this.owner = owner;
        this.intervalMs = intervalMs;
    }

    PollingThread(SyncManager owner, int intervalMs, AccessTag tag) {
        this(owner, intervalMs);
    }

    @Override
    public void run() {
        if (mainHandler == null) return;

        Log.debug(SyncManager.tag, keys[14]);
        while (!isInterrupted()) {
            // The snapshots are taken before the probes are posted, so a probe that runs during
            // the wait shows up as a change.
            int prevMainProbeCount = mainProbeCount;
            int prevDispatcherProbeCount = dispatcherProbeCount;

            Log.debug(SyncManager.tag, keys[13]);

            mainHandler.post(mainProbe);
            TaskDispatcher.submit(dispatcherProbe);

            // wait for the interval, in steps of the configured delay if one is set
            int remaining = intervalMs;
            // With a FlashLiteService instance and a positive delay, the wait is split into sleeps
            // of that delay, each followed by a state capture. Otherwise there is one sleep of the
            // whole interval. For example, with a 5000 ms interval and a 2000 ms delay, remaining
            // goes 5000, 3000, 1000, then -1000, giving three sleeps and 6000 ms in all.
            int iterDelay = FlashLiteService.instance != null && FlashLiteService.delayMs > 0 ? FlashLiteService.delayMs : intervalMs;
            while (remaining > 0 && !isInterrupted()) {
                try {
                    Thread.sleep(iterDelay);
                } catch (InterruptedException e) {
                    // an interrupted sleep ends the wait early; keep the flag so the loop stops
                    interrupt();
                    break;
                }
                if (FlashLiteService.instance != null && FlashLiteService.delayMs > 0) {
                    ThreadState threadState = SyncManager.capture(new ProbeCountCapture(this));
                    FlashLiteService.report(threadState.message + "" + threadState.details);
                }
                remaining -= iterDelay;
            }

            if (isInterrupted()) {
                break;
            }

            // With a debugger attached, the thread ends without comparing counters or reporting.
            if (Debug.isDebuggerConnected()) {
                break;
            }

            Log.debug(SyncManager.tag, keys[8] + mainProbeCount + keys[10] + prevMainProbeCount);
            Log.debug(SyncManager.tag, keys[9] + dispatcherProbeCount + keys[5] + prevDispatcherProbeCount);

            // Any change in a counter counts as progress. Only an exact match with its snapshot is
            // treated as a stall.
            if (mainProbeCount == prevMainProbeCount || dispatcherProbeCount == prevDispatcherProbeCount) {
                // at least one counter did not move during the wait
                ThreadState threadState = SyncManager.capture(new MainThreadCapture(this));

                // A stalled dispatcher decides the message first. Only when the dispatcher moved
                // but the main thread did not is the captured message searched to choose between
                // the two main-thread messages.
                String warnMessage = (dispatcherProbeCount == prevDispatcherProbeCount) ?
                        keys[7] :
                        (threadState.message.contains(keys[6]) ?
                                keys[1]
                                : keys[2]);

                String state = threadState.message + "" + threadState.details;

                // The report goes to the manager held by SyncManager.current, not to this thread's
                // owner field.
                SyncManager.current.get().post(Keys.POLLING, new StallReport(this, warnMessage, state));

                Log.debug(SyncManager.tag, keys[12] + warnMessage);
                Log.debug(SyncManager.tag, keys[0] + state);
                Log.debug(SyncManager.tag, keys[3] + threadState.message);
                Log.debug(SyncManager.tag, keys[11] + threadState.details);

                // stop polling after reporting
                break;
            }
        }

        // Reached after an interrupt, debugger or stall exit. The early return for a missing main
        // looper skips it.
        Log.debug(SyncManager.tag, keys[4]);
    }

    /**
     * Returns the value written, so a caller can assign and use it in one expression.
     */
    static int setMainProbeCount(PollingThread thread, int mainProbeCount) {
        thread.mainProbeCount = mainProbeCount;
        return mainProbeCount;
    }

    static int getMainProbeCount(PollingThread thread) {
        return thread.mainProbeCount;
    }

    static int setDispatcherProbeCount(PollingThread thread, int dispatcherProbeCount) {
        thread.dispatcherProbeCount = dispatcherProbeCount;
        return dispatcherProbeCount;
    }

    static int getDispatcherProbeCount(PollingThread thread) {
        return thread.dispatcherProbeCount;
    }

    // strings are stored XOR-encoded
    private final static String[] keys = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 26; break;
                case 1: mask = 23; break;
                case 2: mask = 26; break;
                case 3: mask = 95; break;
                default: mask = 46; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
