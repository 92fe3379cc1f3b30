/*
 * Callback contract that is invoked with an activity on an event, and separately on resume.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityCallbacks {
    void onActivityEvent(Activity activity);
    void onResume();
}
