/*
 * Intercepts Activity lifecycle methods through HookRegistry and passes each event to the
 * registered listeners. An optional ActivityViewDispatcher is also told about creation and
 * destruction. The constructor installs the create, destroy, pause and resume hooks once the
 * registry is active. Start and save-state hooks are added per activity through
 * registerActivityHooks, and each callback object is given this tracker.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements LifecycleTracker {

    /**
     * Method names for the reflective lookups and log messages, each produced by decode when the
     * class loads.
     */
    private static final String[] stringTable = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    static final String TAG = ActivityLifecycleTracker.class.getSimpleName();

    /**
     * Read once at the start of each notify method; when it is nonzero, delivery stops after the
     * first listener in the list.
     */
    public static int controlFlag;

    /**
     * Stays null when the constructor returns early, so every use checks it first.
     */
    private ActivityViewDispatcher delegate;

    /**
     * Copy-on-write: each loop iterates a snapshot, so addListener from another thread or from
     * inside a callback does not throw, and a listener added mid-event only sees later events.
     */
    private List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    public ActivityLifecycleTracker(ClassLoader classLoader) {
        // Without an active registry, no hooks are installed and delegate stays null, so the
        // tracker only collects listeners.
        if (!HookRegistry.isActive()) {
            Logger.debug(TAG, String.format(stringTable[8]));
            return;
        }
        // Hooks are registered before the delegate exists; a hook firing in between would find
        // delegate null and skip it.
        registerHooks();
        delegate = new ActivityViewDispatcher(classLoader);
    }

    private void registerHooks() {
        // All four lookups share one try block, so if one method is not found the registrations
        // after it are skipped. For example, a failed lookup for the destroy hook leaves pause and
        // resume unhooked too.
        try {
            HookRegistry.ensureListener(Reflect.getMethod(Activity.class, stringTable[1]), new CreateCallback(this));
            HookRegistry.ensureListener(Reflect.getMethod(Activity.class, stringTable[4]), new DestroyCallback(this));
            HookRegistry.ensureListener(Reflect.getMethod(Activity.class, stringTable[2]), new PauseCallback(this));
            HookRegistry.ensureListener(Reflect.getMethod(Activity.class, stringTable[0]), new ResumeCallback(this));
        } catch (NoSuchMethodException ne) {
            Logger.debug(TAG, stringTable[3], ne);
        }
    }

    @Override
    public void registerActivityHooks(Activity activity) {
        try {
            // Start is looked up on the activity's own runtime class rather than Activity, while
            // save-state is looked up on Activity with its Bundle parameter. A failure on the
            // first lookup skips the second.
            HookRegistry.ensureListener(Reflect.getMethod(activity.getClass(), stringTable[7]), new StartCallback(this));
            HookRegistry.ensureListener(Reflect.getMethod(Activity.class, stringTable[6], Bundle.class), new SaveStateCallback(this));
        } catch (NoSuchMethodException ne) {
            Logger.debug(TAG, stringTable[5], ne);
        }
    }

    @Override
    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchEvent(ActivityViewListener listener) {
        // Does nothing when the hooks were never set up.
        if (delegate != null) {
            delegate.dispatch(listener);
        }
    }

    final void notifyActivityResumed(Activity activity) {
        // The flag is copied before the loop, so a change during delivery does not alter this
        // event's behavior.
        int flag = controlFlag;
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivityResumed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyActivityStarted(Activity activity) {
        int flag = controlFlag;
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivityStarted(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyActivityPaused(Activity activity) {
        int flag = controlFlag;
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivityPaused(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyActivityCreated(Activity activity) {
        int flag = controlFlag;
        // The delegate learns of the new activity before any listener runs.
        if (delegate != null) delegate.activityCreated(activity);
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivityCreated(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyActivityDestroyed(Activity activity) {
        int flag = controlFlag;
        // As with creation, the delegate is updated before the listeners.
        if (delegate != null) delegate.activityDestroyed(activity);
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivityDestroyed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyActivityStopped(Activity activity) {
        int flag = controlFlag;
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivityStopped(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyActivitySaveState(Activity activity) {
        int flag = controlFlag;
        for (ActivityLifecycleListener activityLifecycleListener : listeners) {
            activityLifecycleListener.onActivitySaveInstanceState(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    // XOR each character with a key that repeats every five characters
    private static String decode(String encoded) {
        // XOR is its own inverse, so applying the same key cycle twice returns the input. The key
        // is chosen by position modulo 5, e.g. position 6 uses the key for 1, which is 114.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so that equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
