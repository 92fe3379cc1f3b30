/*
 * Task that, when run, stores a dynamic variable's value in the SDK's shared variable map. It is
 * skipped when the core reports that a verbose-level call with this message should be skipped.
 */
package com.apptimize;

class PutVariableTask extends Counters {
    final SetVariableTask task;
    /**
     * Built once, in the static initializer below.
     */
    private static final String message;

    PutVariableTask(SetVariableTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The skip check runs only when the core exists; with no core the value is always stored.
        if(Apptimize.core != null && Apptimize.core.skipCall(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, message)) {
            return;
        }
        // Reads dynVar and value from the SetVariableTask at run time, not at construction.
        Apptimize.variables.put(task.dynVar, task.value);
    }

    static {
        char[] chars = "".toCharArray();
        int position = 0;

        // Decode by XOR with a repeating five-value key
        while(position < chars.length) {
            int key;
            // The key repeats every five characters; for example, position 7 uses the same key as
            // position 2, since 7 % 5 is 2.
            switch(position % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[position] = (char)(chars[position] ^ key);
            ++position;
        }

        // intern returns the canonical pooled instance of the resulting text.
        message = (new String(chars)).intern();
    }

}
