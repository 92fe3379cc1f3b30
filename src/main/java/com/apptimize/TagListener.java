/*
 * Told when the set of values in a tag category changes, or when a single tag is removed.
 */
package com.apptimize;

import java.util.Set;

interface TagListener {

    void onTagsChanged(String category, Set<String> values);

    void onTagRemoved(String tag);
}
