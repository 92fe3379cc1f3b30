/*
 * Folds collections into Adler32 values that do not depend on iteration order. Entries are turned
 * into strings and sorted, each followed by a zero byte, and mapChecksum nests each set's checksum
 * under its sorted key.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

/**
 * Order-independent Adler32 checksums of sets and maps.
 */
public final class ChecksumUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static long checksum(final Set<?> values) {
        final List<String> sorted = new ArrayList<String>();
        for (Object value : values) {
            // Null elements become the text null, so they count like any other value.
            sorted.add(String.valueOf(value));
        }
        Collections.sort(sorted);
        final Adler32 adler = new Adler32();
        for (String value : sorted) {
            adler.update(value.getBytes(UTF8));
            // The zero byte separates entries, so {"ab","c"} and {"a","bc"} give different sums.
            adler.update(0);
        }
        return adler.getValue();
    }

    public static long mapChecksum(final Map<String, ? extends Set<?>> map) {
        final List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
        final Adler32 adler = new Adler32();
        for (String key : keys) {
            adler.update(key.getBytes(UTF8));
            adler.update(0);
            final Set<?> values = map.get(key);
            // A null set counts as checksum 0.
            updateChecksum(adler, values == null ? 0L : checksum(values));
        }
        return adler.getValue();
    }

    public static void updateChecksum(final Adler32 adler, final long value) {
        // Feeds eight bytes, most significant first; for example, 1 feeds seven zero bytes and
        // then 1.
        for (int shift = 56; shift >= 0; shift -= 8) {
            adler.update((int) (value >>> shift) & 0xFF);
        }
    }
}
