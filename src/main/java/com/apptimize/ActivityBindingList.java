/*
 * Keeps one activity's rules in a copy-on-write list, so the list can be walked while views add
 * rules. The constructor puts the activity's own rule at index 0, before any other.
 */
package com.apptimize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules of a tracked activity and of the views shown in it, sent as impressions when it goes
 * away. The first rule is the one of the activity itself.
 */
class ActivityBindingList extends CopyOnWriteArrayList<Rule> {
    final ActivityTracker tracker;
    final Rule rule;

    ActivityBindingList(ActivityTracker tracker, Rule rule) {
        this.tracker = tracker;
        this.rule = rule;
        add(rule);
    }
}
