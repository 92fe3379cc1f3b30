/*
 * Builds the mismatch text from the report task's name, the process name and both checksums,
 * concatenated with no separators.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Diagnostic report of a checksum mismatch between two copies of an object.
 */
class ChecksumLogAction implements Callable<String> {
    final ChecksumMismatchTask task;
    final String processName;

    ChecksumLogAction(ChecksumMismatchTask task, String processName) {
        this.task = task;
        this.processName = processName;
    }

    @Override
    public String call() {
        // The report task is read when call runs, not at construction.
        ChecksumReportTask report = task.reportTask;
        return report.name + processName + report.msgChecksum + report.myChecksum;
    }
}
