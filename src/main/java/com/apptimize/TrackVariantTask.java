/*
 * Adds a variant id to the test ids of the Apptimize engine. It stops early when a core's verbose
 * skipCall check returns true, or warns and stops when no Apptimize instance exists. Both log
 * strings come from a two-entry table built at class load.
 */
package com.apptimize;

class TrackVariantTask extends Counters {
    final TrackVariantRequestTask request;
    private static final String[] messages;

    TrackVariantTask(TrackVariantRequestTask request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Here messages[0] is the skipCall text and messages[1] the warning, the reverse of the
        // indexes SetUserIdTask uses for the same two roles.
        if(Apptimize.core != null && Apptimize.core.skipCall(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[0])) {
            return;
        }

        if(Apptimize.instance == null) {
            Log.warn(Apptimize.logTag, messages[1]);
            return;
        }

        Apptimize.instance.getEngine().addTestId(request.variantId);
    }

    static {
        String[] decoded = new String[2];
        String[] encoded = {"", ""};

        // Keys 5, 40, 15, 9 and 8 repeat by position mod 5; for example, position 9 gives 9 % 5 =
        // 4 and key 8.
        for(int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;

            // Decode by XOR with a repeating five-value key
            while(position < chars.length) {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 40;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 9;
                        break;
                    default:
                        key = 8;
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
