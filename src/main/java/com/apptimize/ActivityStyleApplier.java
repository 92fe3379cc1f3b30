package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class ActivityStyleApplier extends ActivityCallbackBase {
    final StyleUpdate owner;

    ActivityStyleApplier(StyleUpdate owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int loop = ActivityTracker.loopFlag;

        if(!VersionUtil.matches(owner.tracker.sessionId.getValue(), owner.styleVersion)) {
            return;
        }

        owner.tracker.sessionId.applyStyles(owner.styles);

        Iterator<CacheValue> cursor = owner.tracker.getAllTrackers().iterator();
        while(cursor.hasNext()) {
            CacheValue tracker = cursor.next();

            tracker.applyTo(owner.tracker.sessionId);

            if(loop != 0) {
                return;
            }
        }
    }
}
