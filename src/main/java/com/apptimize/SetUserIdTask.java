/*
 * Applies the user id from its UserIdRequest to the Apptimize instance. The core can first veto
 * the call through a verbose-level skipCall check, and the task warns and stops when no instance
 * exists. Both log strings are built once at class load.
 */
package com.apptimize;

class SetUserIdTask extends Counters {
    final UserIdRequest request;
    private static final String[] messages;

    SetUserIdTask(UserIdRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // A null core does not block the call; only a non-null core whose skipCall returns true
        // ends the task here.
        if(Apptimize.core != null && Apptimize.core.skipCall(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[1])) {
            return;
        }

        if(Apptimize.instance == null) {
            Log.warn(Apptimize.logTag, messages[0]);
            return;
        }

        // Reached only when the core allowed the call and an instance exists.
        Apptimize.instance.setUserId(request.customerUserId);
    }

    static {
        String[] decoded = new String[2];
        String[] encoded = {"", ""};

        // Each of the two entries is XORed char by char with keys 47, 83, 103, 5 and 38, chosen by
        // position mod 5. For example, position 5 reuses key 47 and position 7 uses 103.
        for(int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;

            // Decode by XOR with a repeating five-value key
            while(position < chars.length) {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 83;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 38;
                        break;
                }
                chars[position] = (char)(chars[position] ^ key);
                ++position;
            }

            decoded[index] = (new String(chars)).intern();
        }

        messages = decoded;
    }
}
