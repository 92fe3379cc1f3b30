/*
 * Holds the text of a watchdog stall warning and the captured state of the stalled thread, and
 * joins the two into one report. It is a Callable<String>, the type that SyncManager.post runs on
 * its report thread.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Stall report of the watchdog: the warning and the captured state of the stalled thread.
 */
class StallReport implements Callable<String> {
    final String warning;
    final String state;

    StallReport(PollingThread thread, String warning, String state) {
        this.warning = warning;
        this.state = state;
    }

    @Override
    public String call() {
        // The two parts are joined with no separator, so any spacing has to be in them already; a
        // null part shows up as "null".
        return warning + state;
    }
}
