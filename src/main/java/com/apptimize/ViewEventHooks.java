/*
 * Installs method hooks on View and AdapterView through HookRegistry as soon as it is constructed.
 * Each hook gets a back-reference to this object, which holds the tracker registry and that
 * registry's scheduler. Method names come from the static string table. The third hook is
 * installed only on API level ICE_CREAM_SANDWICH_MR1 or higher.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

public class ViewEventHooks {
    private static final String[] strings;

    // Decodes the XOR-encoded string table.
    static {
        String[] strs = {"", "", "", ""};
        for (int i = 0; i < strs.length; i++) {
            char[] cArr = strs[i].toCharArray();
            for (int j = 0; j < cArr.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 61;
                        break;
                }
                cArr[j] = (char) (cArr[j] ^ key);
            }
            strs[i] = new String(cArr).intern();
        }
        strings = strs;
    }


    static final String TAG = ViewEventHooks.class.getSimpleName();

    ViewTrackerRegistry registry;
    Scheduler scheduler;


    public ViewEventHooks(ViewTrackerRegistry registry) {
        this.registry = registry;
        // Both fields are assigned before registerHooks, so they are already set when the hooks
        // receive this object.
        this.scheduler = registry.getScheduler();
        registerHooks();
    }

    private void registerHooks() {
        try {
            HookRegistry.ensureListener(View.class.getMethod(strings[1]), new ViewMethodHook(this, null));
            // Looks up the overload taking a View, an int and a long; any other signature throws
            // NoSuchMethodException.
            HookRegistry.ensureListener(AdapterView.class.getMethod(strings[2], View.class, int.class, long.class), new AdapterViewMethodHook(this, null));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                HookRegistry.ensureListener(View.class.getMethod(strings[0]), new ViewMethodHook(this, null));
            }
        } catch (NoSuchMethodException e) {
            // A method that cannot be found ends the remaining registrations, and nothing here
            // removes the hooks already registered.
            Logger.error(TAG, strings[3], e);
        }
    }
}
