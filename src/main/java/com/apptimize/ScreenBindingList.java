/*
 * Copy-on-write list, so iteration sees a snapshot while rules are added; index 0 holds the
 * constructor's rule.
 */
package com.apptimize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules of a tracked screen and of the views shown in it, sent as impressions when it goes
 * away. The first rule is the one of the screen itself.
 */
class ScreenBindingList extends CopyOnWriteArrayList<Rule> {
    ScreenBindingList(ActivityTracker tracker, Rule rule) {
        add(rule);
    }
}
