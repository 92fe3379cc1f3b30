/*
 * Copy-on-write list of rules, seeded with the object's own rule at index 0; iterators see a
 * snapshot, so adds made during iteration do not affect it.
 */
package com.apptimize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules of a tracked object and of the views shown in it, sent as impressions when it goes
 * away. The first rule is the one of the object itself.
 */
class ObjectBindingList extends CopyOnWriteArrayList<Rule> {
    ObjectBindingList(ActivityTracker tracker, Rule rule) {
        add(rule);
    }
}
