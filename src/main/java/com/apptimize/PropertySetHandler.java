package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Expects two parameters of String type, a key and a value.
 * Empty keys and the ignored key are skipped.
 */
class PropertySetHandler extends HandlerBase
{
    PropertySetHandler(Bridge owner)
    {
        this.owner = owner;
    }

    @Override
    public void onInvoke(Method method, Object publisher, Object[] extras)
    {
        String key = (String) extras[0];
        String value = (String) extras[1];

        //skip empty or ignored keys
        if(TextUtils.isEmpty(key) || key.equals(ignoredValue))
            return;

        owner.sink.reportProperty(EventKey.USER_PROPERTIES, key, value);
    }

    final Bridge owner;

    // stored XOR-encoded
    static private final String ignoredValue = decode("");

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 114; break;
                case 1: mask = 38; break;
                case 2: mask = 115; break;
                case 3: mask = 62; break;
                default: mask = 65; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
