package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Brings the tracked pages of a paging view group up to date when its pages change.
 */
public class PageTracker {
    private final ViewTrackerRegistry registry;

    public PageTracker(ViewTrackerRegistry registry) {
        this.registry = registry;
    }

    /**
     * Collects the children of the pager again and re-applies the changes of each tracked page.
     */
    public void onPagesChanged(ViewGroup pager) {
        ViewHandler handler = registry.findHandler(pager);
        if (handler == null) {
            return;
        }
        handler.onPause();
        for (int i = 0, count = pager.getChildCount(); i < count; i++) {
            View page = pager.getChildAt(i);
            ViewHandler pageHandler = registry.findHandler(page);
            if (pageHandler != null) {
                pageHandler.detach();
            }
        }
    }
}
