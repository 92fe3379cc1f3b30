/*
 * Event built from a TimedBuilder that holds a timestamp and an optional interval. writeExtras
 * always writes the timestamp and adds a duration only when both ends of the interval are set. The
 * duration key is resolved once, when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimedEvent extends BaseEvent {
    private final long timestamp;
    private final Condition interval;
    /**
     * Initialized when the class loads, through the static decode method declared below.
     */
    private static final String durationKey = decode("");

    // strings are stored XOR-obfuscated
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static TimedBuilder<?> create() {
        return new TimedBuilderImpl(EventNames.TIMED);
    }

    protected TimedEvent(TimedBuilder<?> builder) {
        super(builder);
        timestamp = builder.getTimestamp();
        interval = builder.getInterval();
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", timestamp);

        // With no interval, only the timestamp is written.
        if(interval == null) return;
        // -1 marks an unset time
        if(interval.getEndTime() == -1L || interval.getStartTime() == -1L) {
            return;
        }

        // Reached only when both the start and the end differ from -1, so the duration never comes
        // from an unset end.
        json.put(durationKey, interval.getDurationMillis());
    }
}
