/*
 * Base for the watchdog's probe tasks; each one keeps the polling thread whose counter it moves.
 */
package com.apptimize;

/**
 * Probe of the watchdog: when it runs, it moves one of the watchdog's counters.
 */
abstract class PollingTask extends Counters {
    final PollingThread thread;

    PollingTask(PollingThread thread) {
        this.thread = thread;
    }
}
