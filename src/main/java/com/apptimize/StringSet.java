/*
 * A HashSet of strings filled from the given names; duplicate names are kept once.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A set of names.
 */
class StringSet extends HashSet<String> {
    private static final long serialVersionUID = 0L;

    StringSet(String... names) {
        super(Arrays.asList(names));
    }
}
