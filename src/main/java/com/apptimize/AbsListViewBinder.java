/*
 * Registers one boolean property of AbsListView with a PropertyReader. The property pairs a key
 * with default flags, an identity converter for Boolean, and a reflective lookup of a boolean
 * member of AbsListView by name.
 */
package com.apptimize;

import android.widget.AbsListView;

/**
 * Declares an AbsListView property.
 */
public class AbsListViewBinder
{
    public static void register(PropertyReader reader) {
        // The keys array is a static field, so it is filled when the class loads, before register
        // can run.
        reader.add(
                PropertyFactory.create(
                        keys[0],
                        Flags.DEFAULT,
                        IdentityConverter.of(Boolean.class),
                        ReflectHelper.lookup(
                                AbsListView.class,
                                boolean.class,
                                keys[1]
                        )
                )
        );
    }

    // strings are stored XOR-encoded
    private final static String[] keys = {
            decode(""),
            decode("")
    };

    /**
     * Each character is XORed with a mask chosen by its index modulo 5, so index 7 falls to case
     * 2. Because XOR is its own inverse, the same routine both encodes and decodes, and the result
     * is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 47; break;
                case 1: mask = 18; break;
                case 2: mask = 38; break;
                case 3: mask = 65; break;
                default: mask = 14; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
