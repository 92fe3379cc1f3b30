/*
 * Holds a name and two checksums. When run, it hands a ChecksumMismatchTask for them to the
 * database queue under the verifier's log tag.
 */
package com.apptimize;

class ChecksumReportTask extends Counters {
    final String name;
    final long msgChecksum;
    final long myChecksum;
    final ConnectionVerifier owner;

    ChecksumReportTask(ConnectionVerifier owner, String name, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        DatabaseQueue.submit(ConnectionVerifier.logTag, new ChecksumMismatchTask(this));
    }
}
