package com.apptimize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules of a tracked screen and of the views shown in it, sent as impressions when it goes
 * away. The first rule is the one of the screen itself.
 */
class ScreenBindingList extends CopyOnWriteArrayList<Rule> {
    final ActivityTracker tracker;
    final Rule rule;

    ScreenBindingList(ActivityTracker tracker, Rule rule) {
        this.tracker = tracker;
        this.rule = rule;
        add(rule);
    }

    Rule getRule() {
        return rule;
    }
}
