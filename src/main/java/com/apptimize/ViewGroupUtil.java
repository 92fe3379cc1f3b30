/*
 * Finds one class by name, once per process, and caches the result in static fields shared by all
 * instances. isGroup tests a view against that class. isSupported also checks by reflection that
 * the group's class has a public method of the second name that takes a View and returns int. The
 * constructor only triggers the lookup early.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Recognises the library view group whose children are positioned by the group itself (each
 * child's position is asked of the group); the class is found by name once.
 */
public class ViewGroupUtil {
    private static final String TAG = ViewGroupUtil.class.getSimpleName();
    // class and method names (string table entries, kept empty)
    private static final String[] NAMES = {"", ""};

    /**
     * Cached result of the lookup. It stays null when the class is absent.
     */
    private static Class<?> groupClass;
    /**
     * Set before the attempt, so a failed lookup is never retried.
     */
    private static boolean resolved;

    public ViewGroupUtil(ExecutionContext context) {
        resolve();
    }

    /**
     * Synchronized so that concurrent first calls run Class.forName only once and all see the same
     * result.
     */
    private static synchronized Class<?> resolve() {
        if (!resolved) {
            resolved = true;
            try {
                groupClass = Class.forName(NAMES[0]);
            } catch (ClassNotFoundException e) {
                Logger.debug(TAG, NAMES[0], e);
            }
        }
        return groupClass;
    }

    public static boolean isGroup(View view) {
        Class<?> type = resolve();
        return type != null && type.isInstance(view);
    }

    /**
     * Whether this version of the group answers the position of a child view.
     */
    public static boolean isSupported(ViewGroup group) {
        // This also returns false when the class could not be found.
        if (!isGroup(group)) {
            return false;
        }
        try {
            // getMethod finds public methods, inherited ones included, and throws when none has
            // this name and a View parameter. An int return type is required.
            return group.getClass().getMethod(NAMES[1], View.class).getReturnType() == int.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
