package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * Watchdog thread.
 * <p>
 * Each round it posts a task to the main thread and another to the task dispatcher,
 * waits for the interval and then compares the sequence and revision counters.
 * If either counter has not changed, it reports the state and stops.
 * </p>
 */
class PollingThread extends Thread {
    private final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    private volatile int sequence = 0;
    private volatile int revision = 0;
    private final int intervalMs;
    private final PollingTask syncTask = new SyncTask(this);
    private final PollingTask refreshTask = new RevisionTask(this);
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
            int prevSequence = sequence;
            int prevRevision = revision;

            Log.debug(SyncManager.tag, keys[13]);

            mainHandler.post(syncTask);
            TaskDispatcher.submit(refreshTask);

            // wait for the interval, in steps of the configured delay if one is set
            int remaining = intervalMs;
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
                    ServerState serverState = SyncManager.access$400(new FetchAction(this));
                    FlashLiteService.report(serverState.message + "" + serverState.details);
                }
                remaining -= iterDelay;
            }

            if (isInterrupted()) {
                break;
            }

            if (Debug.isDebuggerConnected()) {
                break;
            }

            Log.debug(SyncManager.tag, keys[8] + sequence + keys[10] + prevSequence);
            Log.debug(SyncManager.tag, keys[9] + revision + keys[5] + prevRevision);

            if (sequence == prevSequence || revision == prevRevision) {
                // at least one counter did not move during the wait
                ServerState serverState = SyncManager.access$400(new ReadAction(this));

                String warnMessage = (revision == prevRevision) ?
                        keys[7] :
                        (serverState.message.contains(keys[6]) ?
                                keys[1]
                                : keys[2]);

                String state = serverState.message + "" + serverState.details;

                SyncManager.dispatcher.get().post(Keys.POLLING, new SyncAction(this, warnMessage, state));

                Log.debug(SyncManager.tag, keys[12] + warnMessage);
                Log.debug(SyncManager.tag, keys[0] + state);
                Log.debug(SyncManager.tag, keys[3] + serverState.message);
                Log.debug(SyncManager.tag, keys[11] + serverState.details);

                // stop polling after reporting
                break;
            }
        }

        Log.debug(SyncManager.tag, keys[4]);
    }

    static int _access$102(PollingThread thread, int sequence) {
        thread.sequence = sequence;
        return sequence;
    }

    static int _access$100(PollingThread thread) {
        return thread.sequence;
    }

    static int _access$302(PollingThread thread, int revision) {
        thread.revision = revision;
        return revision;
    }

    static int _access$300(PollingThread thread) {
        return thread.revision;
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
