/*
 * Logs a named checksum pair together with the current process name, then posts a follow-up action
 * under the checksum key to the diagnostics component. ChecksumReportTask queues this task on the
 * database queue.
 */
package com.apptimize;

class ChecksumMismatchTask extends Counters {
    final ChecksumReportTask reportTask;
    private static final String logFormat;

    ChecksumMismatchTask(ChecksumReportTask reportTask) {
        this.reportTask = reportTask;
    }

    @Override
    public void run() {
        final String processName = EnvironmentUtils.getCurrentProcessName(reportTask.owner.context);
        // The format gets four arguments in this order: the report's name, the process name, the
        // message checksum and the local checksum.
        Log.debug(ConnectionVerifier.logTag, String.format(logFormat, reportTask.name, processName, reportTask.msgChecksum, reportTask.myChecksum));
        reportTask.owner.diagnostics.post(Keys.CHECKSUM, new ChecksumLogAction(this, processName));
    }

    static {
        char[] chars = "".toCharArray();
        int position = 0;

        // Decode by XOR with a repeating five-value key
        while (position < chars.length) {
            int key;
            // Worked example: position 7 gives 7 % 5 = 2, so that char is XORed with 36; position
            // 10 wraps back to key 49.
            switch(position % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[position] = (char)(chars[position] ^ key);
            ++position;
        }

        // Interning runs once, when the class is loaded, so every run of this task shares the same
        // format string.
        logFormat = (new String(chars)).intern();
    }
}
