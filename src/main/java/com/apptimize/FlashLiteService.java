/*
 * Static debug collector: report appends states to the installed instance's list and does nothing
 * while no instance is set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug hook of the watchdog. While an instance is installed and <code>delayMs</code> is set,
 * the watchdog waits in steps of <code>delayMs</code> and reports its state after each step.
 */
class FlashLiteService {
    static volatile FlashLiteService instance;
    static volatile int delayMs;

    private final List<String> reports = new ArrayList<String>();

    static void report(String state) {
        // Reads the volatile field once, so a concurrent uninstall cannot null it partway through
        // the call.
        FlashLiteService service = instance;
        if (service != null) {
            synchronized (service.reports) {
                service.reports.add(state);
            }
        }
    }
}
