/*
 * Decodes Base64 text into bytes using Android's default flags.
 */
package com.apptimize;

import android.util.Base64;

/**
 * Turns an embedded binary payload (Base64 text) back into its bytes.
 */
public class PayloadCodec {
    public static byte[] decode(String payload) {
        // Malformed input makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(payload, Base64.DEFAULT);
    }
}
