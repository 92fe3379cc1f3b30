package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimedEvent extends BaseEvent {
    private final long timestamp;
    private final Condition duration;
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
        duration = builder.getInterval();
    }

    @Override
    protected void writeExtras(JSONObject jObj) throws JSONException {
        jObj.put("", timestamp);

        if(duration == null) return;
        // -1 marks an unset time
        if(duration.getEndTime() == -1L || duration.getStartTime() == -1L) {
            return;
        }

        final long durationMillis = duration.getDurationMillis();
        jObj.put(durationKey, durationMillis);
    }
}
