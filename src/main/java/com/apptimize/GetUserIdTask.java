/*
 * Task that stores the SDK instance's user id in the caller's reference. If the core's log-level
 * check says to skip the call, or no instance exists, the reference keeps its value. Its two log
 * messages are decoded once in the static block.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class GetUserIdTask extends Counters {
    final GetUserIdRequest request;
    final AtomicReference returnValue;
    private static final String[] messages;

    GetUserIdTask(GetUserIdRequest request, AtomicReference returnValue) {
        this.request = request;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // The skip check runs before the instance check, so a skipped call never reaches the
        // missing-instance warning.
        if(Apptimize.core != null && Apptimize.core.skipCall(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[1])) {
            return;
        }

        if(Apptimize.instance == null) {
            Log.warn(Apptimize.logTag, messages[0]);
            return;
        }

        returnValue.set(Apptimize.instance.getUserId());
    }

    static {
        String[] decoded = new String[2];
        String[] encoded = {"", ""};

        for(int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;

            // Decode by XOR with a repeating five-value key
            while(position < chars.length) {
                // The key depends only on position mod 5, so positions 0 and 5 share the key 34,
                // and position 7 uses 96.
                int key;
                switch(position % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 96;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 113;
                        break;
                }
                chars[position] = (char)(chars[position] ^ key);
                ++position;
            }

            // Interning makes equal decoded texts share one String instance.
            decoded[index] = (new String(chars)).intern();
        }

        messages = decoded;
    }
}
