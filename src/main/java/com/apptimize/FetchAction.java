package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Captures the watchdog's own progress for a step report: its two probe counters.
 */
class FetchAction implements Callable<ServerState> {
    final PollingThread thread;

    FetchAction(PollingThread thread) {
        this.thread = thread;
    }

    @Override
    public ServerState call() {
        return new ServerState(String.valueOf(PollingThread.getMainProbeCount(thread)),
                String.valueOf(PollingThread.getDispatcherProbeCount(thread)));
    }
}
