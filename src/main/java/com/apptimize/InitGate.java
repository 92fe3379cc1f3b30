/*
 * Decides whether the SDK runs in developer mode. The constructor settles the answer at once when
 * developer mode is switched off, or when strict mode, a debuggable build or a stored flag turns
 * it on. Otherwise it may start an InitGateTask on the shared executor, keyed by the installation
 * id. resolveDeveloperMode later waits for that task and, if paired has been set by then, turns
 * developer mode on and persists it. The task and the mode flag are read and changed under the
 * instance lock.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class InitGate {
    private static final String[] strings;

    // Decodes the XOR-encoded string table.
    static {
        String[] strs = {"", "", "", "", "", ""};
        for (int i = 0; i < strs.length; i++) {
            char[] cArr = strs[i].toCharArray();
            for (int j = 0; j < cArr.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 112;
                        break;
                    default:
                        key = 38;
                        break;
                }
                cArr[j] = (char) (cArr[j] ^ key);
            }
            strs[i] = new String(cArr).intern();
        }
        strings = strs;
    }

    private final Context context;
    private boolean developerMode = false;
    /**
     * Non-null only while a background check is outstanding; resolveDeveloperMode clears it after
     * waiting.
     */
    private Future<?> initTask = null;
    public final static String className = InitGate.class.getSimpleName();

    final String sdkKey;
    /**
     * Read by resolveDeveloperMode once the task finishes; nothing in this class sets it to true.
     */
    final AtomicBoolean paired = new AtomicBoolean(false);

    public InitGate(final Context context,
                    final ExecutionContext config,
                    final String appKey,
                    final String sdkKeyRestrictions,
                    final PairingVerifier verifier,
                    final ApptimizeOptions options,
                    final Properties properties) {

        this.context = context;
        if (ClientFlags.disableDeveloperMode || options.isDeveloperModeDisabled()) {
            sdkKey = null;
        } else if (ExperimentController.isStrictMode(properties)
                || EnvironmentUtils.isDebuggable(context, config)
                || StorageManager.getInstance().getBoolean(context, strings[3], false)) {
            sdkKey = null;
            developerMode = true;
        } else {
            sdkKey = EnvironmentUtils.getInstallationId(context);
            // The check starts only if the id has at least 12 characters and the restrictions
            // string ends with its first 12. For example, the id abcdef123456xyz matches
            // restrictions ending in abcdef123456. Otherwise the constructor returns with no task
            // and developer mode off.
            if (sdkKey == null
                    || sdkKey.length() < 12
                    || sdkKeyRestrictions == null
                    || !sdkKeyRestrictions.endsWith(sdkKey.substring(0, 12))) {
                return;
            }
            initTask = ThreadPools.executor.submit(new InitGateTask(this, verifier, appKey));
        }
    }

    /**
     * Builds a gate with a fixed answer and no background check, context or key.
     */
    public InitGate(boolean developerMode) {
        this.context = null;
        this.sdkKey = null;
        this.developerMode = developerMode;
    }

    /**
     * True when developer mode is already on or a check is still outstanding; it never waits for
     * the task.
     */
    public synchronized boolean isPending() {
        return developerMode || initTask != null;
    }

    /**
     * Waits for the task while holding the lock, so isPending blocks too. An interrupted or failed
     * task is logged and then handled like a finished one, with paired deciding the result.
     */
    public synchronized boolean resolveDeveloperMode() {
        if (initTask != null) {
            try {
                initTask.get();
            } catch (InterruptedException e) {
                Logger.warn(className, strings[2], e);
            } catch (ExecutionException e2) {
                Logger.warn(className, strings[0], e2);
            }
            // Clearing the task makes later calls return the stored answer without waiting again.
            initTask = null;
            if (paired.get()) {
                developerMode = true;
                persistDeveloperMode(context);
                if (FlowState.flag == 0) {
                    return developerMode;
                }
            }
            Logger.debug(className, strings[1] + sdkKey);
        }
        return developerMode;
    }

    /**
     * Static, so it needs only a Context to write the flag to storage and log it.
     */
    public static void persistDeveloperMode(Context context) {
        StorageManager.getInstance().putBoolean(context, strings[5], true);
        Logger.info(className, strings[4]);
    }
}
