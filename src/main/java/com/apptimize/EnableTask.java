/*
 * Initializes the Apptimize core at most once. It does so only when the SDK is active and a core
 * exists; otherwise it just logs an info message.
 */
package com.apptimize;

class EnableTask extends Counters {
    final EnableRequestTask request;
    private static final String message;

    EnableTask(EnableRequestTask request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Both conditions must hold. An inactive SDK or a null core stops the task here, before
        // any core method is called.
        if(!Apptimize.active || Apptimize.core == null) {
            Log.info(Apptimize.logTag, message);
            return;
        }

        if(!Apptimize.core.isInitialized()) {
            // The initialized flag is set before initialize runs, so any later run of this task
            // sees it and skips initialization.
            Apptimize.core.setInitialized(true);
            Apptimize.initialize();
        }

    }

    static {
        char[] chars = "".toCharArray();
        int position = 0;

        // Decode by XOR with a repeating five-value key
        while(position < chars.length) {
            int key;
            // Worked example: position 3 gives 3 % 5 = 3 and key 29, and position 5 wraps back to
            // key 6.
            switch(position % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[position] = (char)(chars[position] ^ key);
            ++position;
        }

        message = (new String(chars)).intern();
    }

}
