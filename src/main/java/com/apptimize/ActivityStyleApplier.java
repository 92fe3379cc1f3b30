/*
 * On each activity start, pushes the owner's styles into the shared render state when that state's
 * version matches the owner's style version, then lets the trackers reapply themselves to that
 * state.
 */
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

        // A version mismatch skips both the style update and the tracker pass.
        if(!VersionUtil.matches(owner.tracker.renderState.getValue(), owner.styleVersion)) {
            return;
        }

        owner.tracker.renderState.applyStyles(owner.styles);

        Iterator<CacheValue> cursor = owner.tracker.getAllTrackers().iterator();
        while(cursor.hasNext()) {
            CacheValue tracker = cursor.next();

            tracker.applyTo(owner.tracker.renderState);

            // A non-zero loop flag stops after the first tracker, and a zero flag visits them all.
            if(loop != 0) {
                return;
            }
        }
    }
}
