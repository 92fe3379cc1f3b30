/*
 * Decodes standard Base64 with Android's decoder and turns its IllegalArgumentException for bad
 * input into an IOException that carries it as the cause.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

final class Base64Decoder {
    static byte[] decode(String data) throws IOException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
