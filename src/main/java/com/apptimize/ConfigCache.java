/*
 * Keeps per-device, per-process state that decides whether this device gets extra SDK logging and
 * how it is labelled, backed by files in the app cache directory and id sets in StorageManager.
 * The constructor finds the current process name, then loads two timestamped payloads through
 * CacheFiles and reads and deletes a one-time session-id file. From these it may add the device id
 * to a stored session set, and it sets the disabled, forced and enabled flags from stored id sets.
 * Afterwards applyConfig can force-enable the device from server JSON, logMessage writes output
 * only while enabled, and sendPendingEvents reports the loaded state to the session once per
 * cached payload. The enabled and forced flags are shared across threads under this object's
 * monitor.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {

    // encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    };

    static {
        // Runs once at class load, so every later STRINGS lookup, including those in the
        // constructor, sees decoded values.
        for (int n = 0; n < STRINGS.length; n++) {
            STRINGS[n] = decode(STRINGS[n]);
        }
    }

    private static final String logTag = ConfigCache.class.getSimpleName();

    /**
     * Null whenever the constructor takes an early branch, which makes writeCache return false and
     * deleteCacheFile do nothing.
     */
    private final File cacheFile;
    private final Context appContext;
    private final boolean disabled;
    private final boolean debugMode;
    private String cachedSessionId = null;
    /**
     * Set only when the device id is in a forced id set; logMessage then uses a prefix that
     * includes the device id.
     */
    private boolean forced = false;

    /**
     * Stays empty unless checkProcess finds this pid, and then the unsuffixed cache names are
     * used.
     */
    private String processName = "";
    private boolean enabled = false;

    TimestampedPayload cachedResponse = null;
    TimestampedPayload latestResponse = null;

    public ConfigCache(final Context context, final ExecutionContext config, boolean checkProcess, final boolean debugMode) {
        appContext = context.getApplicationContext();
        this.debugMode = debugMode;

        // When neither flag is set, the else branch leaves logging enabled with no cache file and
        // no stored state read.
        if (debugMode || checkProcess) {
            // the cache files are not used below API 19
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                cacheFile = null;
                disabled = false;
                cachedSessionId = null;
                forced = false;
                enabled = true;
                Apptimize.log(STRINGS[18]);
                return;
            }
            // processName must be settled here, before the cache-name helpers below read it. Any
            // lookup failure is swallowed and leaves it empty.
            if (checkProcess) {
                try {
                    final int pid = android.os.Process.myPid();
                    final ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[26]);
                    for (final ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Names are built from processName, so each process reads its own payloads.
            cachedResponse = CacheFiles.loadCache(context, config, processCacheName());
            if (cachedResponse != null) {
                Logger.trace(logTag, STRINGS[20] + cachedResponse.getTimestamp().getTime() + " " + cachedResponse.getTimestamp() + STRINGS[22]
                        + cachedResponse.getData());
            }
            latestResponse = CacheFiles.loadLatestCache(context, config, latestCacheName());
            if (latestResponse != null) {
                Logger.trace(logTag, STRINGS[23] + latestResponse.getTimestamp().getTime() + " " + latestResponse.getTimestamp());
            }
            // read session id from file, and then remove file

            final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
            try {
                cacheFile = new File(context.getCacheDir(), cacheFileName());
                cachedSessionId = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }

            // The file is deleted once read, so a given session id is recorded by only one
            // construction.
            if (cachedSessionId != null) {
                recordSession();
                cacheFile.delete();
            }

            if (cachedResponse != null && cachedResponse.getData() != null && cachedResponse.getData().length() > 0) {
                final String[] eventNames = cachedResponse.getData().split("");
                if (eventNames.length > 0 && eventNames[0].equals(STRINGS[16])) {
                    cachedSessionId = STRINGS[27];
                    recordSession();
                }
            }

            // record a new process session if the cached config is not a minute or more newer than the latest one
            if (cachedSessionId == null && cachedResponse != null && latestResponse != null) {
                // Records when the cached payload is less than one minute newer than the latest.
                // For example, with latest at 1,000,000 ms, a cached time of 1,030,000 passes
                // (below 1,060,000), but 1,060,000 does not.
                if (cachedResponse.getTimestamp().getTime() < latestResponse.getTimestamp().getTime() + DateUtils.MINUTE_IN_MILLIS) {
                    cachedSessionId = STRINGS[19];
                    recordSession();
                }
            }

        } else {
            cacheFile = null;
            disabled = false;
            cachedSessionId = null;
            forced = false;
            enabled = true;
            return;
        }

        // Reached only on the full path. enabled ends up equal to forced, so a device that is not
        // forced starts with logging off here.
        final Set<String> disabledDevices = loadIdSet(STRINGS[17]);
        disabled = disabledDevices.contains(DeviceIdentifier.getDeviceId());

        Logger.trace(logTag, STRINGS[21] + disabled + STRINGS[24] + disabledDevices);

        final Set<String> forcedEnabledDevices = loadIdSet(STRINGS[25]);
        forced = forcedEnabledDevices.contains(DeviceIdentifier.getDeviceId());
        enabled = forced;
    }

    /**
     * XORs each char with a key picked by its index mod 5, so the five keys repeat: index 7 gives
     * 7 % 5 = 2 and key 82. The result is interned, and an empty input returns an empty string.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int key;
            switch (n % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the first delimited token, or null if there is no file or reading fails. An empty
     * file makes next() throw, and that is also caught and turned into null.
     */
    public String readCacheFile() {
        if (cacheFile == null || !cacheFile.exists()) {
            return null;
        }
        String sessionId = null;
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[33]);
            sessionId = scanner.useDelimiter(STRINGS[32]).next();
        } catch (final Exception e) {
            Logger.trace(logTag, STRINGS[31] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return sessionId;
    }

    /**
     * Loads the stored id set, adds this device id, and writes the set back as a JSON array.
     * Because it is a set, repeated calls leave one entry for the device.
     */
    private void recordSession() {
        final String deviceId = DeviceIdentifier.getDeviceId();

        Logger.notice(logTag, STRINGS[39] + cachedSessionId);
        final Set<String> sessions = loadIdSet(STRINGS[37]);
        sessions.add(deviceId);
        storeValue(STRINGS[38], new JSONArray(sessions).toString());
    }

    /**
     * A missing key yields an empty set, so the device is not forced. The forced check sits in
     * finally so it still runs if storing the other set throws.
     */
    public void applyConfig(final JSONObject root) {
        final Set<String> forcedDevices = parseStringSet(root, STRINGS[7]);
        try {
            final Set<String> storedDevices = parseStringSet(root, STRINGS[6]);
            final JSONArray prefsArray = new JSONArray(storedDevices);
            storeValue(STRINGS[8], prefsArray.toString());
        } finally {
            if (forcedDevices.contains(DeviceIdentifier.getDeviceId())) {
                boolean setEnabled = false;
                // The flags are changed under the monitor, but Apptimize.onEnabled is called
                // outside it, and only when enabled goes from false to true.
                synchronized (this) {
                    if (!enabled) {
                        setEnabled = true;
                    }
                    enabled = true;
                    forced = true;
                }
                if (setEnabled) {
                    Apptimize.onEnabled();
                }
            }
        }
    }

    private String cacheFileName() {
        // With no process name a fixed prefix is used, otherwise a prefix plus the process name.
        // The device id is appended in both cases.
        return ((processName.equals("")) ? STRINGS[30]
                : (STRINGS[29] + processName + "")) + DeviceIdentifier.getDeviceId();
    }

    private String processCacheName() {
        return ((processName.equals("")) ? STRINGS[5]
                : (STRINGS[4] + processName));
    }

    private String defaultCacheName() {
        return STRINGS[0];
    }

    private String latestCacheName() {
        return ((processName.equals("")) ? STRINGS[34]
                : (STRINGS[35] + processName));
    }

    synchronized public boolean isEnabled() {
        return enabled;
    }

    public String getProcessCachePath(final Context context) {
        return CacheFiles.getCacheFile(context, processCacheName()).getAbsolutePath();
    }

    /**
     * ClientFlags.useSharedDirectory decides between the shared storage directory and the
     * CacheFiles location.
     */
    public String getStoredCachePath(final Context context) {
        final File file;
        if (ClientFlags.useSharedDirectory) {
            file = new File(EnvironmentUtils.getStorageDirectory(), defaultCacheName());
        } else {
            file = CacheFiles.getCacheFile(context, defaultCacheName());
        }
        return file.getAbsolutePath();
    }

    synchronized public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false without logging while disabled, so the caller knows the message was not
     * handled. At level NONE nothing is written, but it still returns true.
     */
    public boolean logMessage(final ApptimizeOptions.LogLevel level, final String tag, final String message) {
        if (isEnabled()) {
            // A forced device gets a prefix carrying its device id; otherwise the prefix depends
            // on debugMode.
            final String msg = (forced ? (STRINGS[13] + DeviceIdentifier.getDeviceId() + STRINGS[12])
                    : (debugMode ? STRINGS[15] : STRINGS[14])) + message;
            switch (level) {
                case ERROR:
                    Logger.error(tag, msg);
                    break;
                case DEBUG:
                    Logger.debug(tag, msg);
                    break;
                case VERBOSE:
                    Logger.verbose(tag, msg);
                    break;
                case WARNING:
                    Logger.warn(tag, msg);
                    break;
                case INFO:
                    Logger.info(tag, msg);
                    break;
                case NONE:
                default:
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * Overwrites the file with the string's bytes in the charset named in the table. An
     * IOException while writing or closing yields false, and disk writes are allowed only until
     * the finally block restores the policy.
     */
    synchronized public boolean writeCache(final String json) {
        if (cacheFile == null) {
            return false;
        }
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                final byte[] jsonBytes = json.getBytes(STRINGS[9]);
                fos.write(jsonBytes, 0, jsonBytes.length);
                fos.flush();
            } catch (final IOException e) {
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (final IOException e) {
                        return false;
                    }
                }
            }

            return true;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Does nothing when the constructor left cacheFile null. The thread policy is restored either
     * way.
     */
    synchronized public void deleteCacheFile() {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (cacheFile != null) {
                cacheFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Returns true only when the device is neither disabled nor enabled.
     */
    synchronized public boolean shouldSkipSync() {
        if (disabled) {
            return false;
        }
        return !enabled;
    }

    // Load a set of ids from Apptimize persistent storage
    private synchronized Set<String> loadIdSet(final String key) {
        final Set<String> result = new HashSet<>();

        final StorageManager storage = StorageManager.getInstance();
        final String json = storage.getString(appContext, key, null);

        if (json != null) {
            try {
                final JSONArray array = new JSONArray(json);
                for (int n = 0; n < array.length(); n++) {
                    result.add(array.getString(n));
                }
            } catch (final JSONException e) {
                Logger.logException(logTag, STRINGS[36], e);
            }
        }

        return result;
    }

    // Store a value to Apptimize persistent storage
    private synchronized void storeValue(final String key, final String value) {
        final StorageManager storage = StorageManager.getInstance();
        storage.putString(appContext, key, value);
    }

    /**
     * Each element is read in its own try, so one bad entry is logged and skipped while the rest
     * are kept.
     */
    private static Set<String> parseStringSet(JSONObject root, final String key) {
        final Set<String> set = new HashSet<>();
        final JSONArray array = root.optJSONArray(key);
        if (array != null) {
            for (int n = 0; n < array.length(); n++) {
                try {
                    set.add(array.getString(n));
                } catch (final JSONException e) {
                    Logger.logException(logTag, STRINGS[28], e);
                }
            }
        }
        return set;
    }

    /**
     * The cached payload is cleared after it is recorded, so a later call does not report it
     * again. cachedSessionId is left unchanged.
     */
    public void sendPendingEvents(final ExecutionContext config) {
        if (cachedResponse != null) {
            final Map<String, String> params = new HashMap<>();
            if (cachedResponse.getData() != null && cachedResponse.getData().length() > 0) {
                params.put(STRINGS[11], cachedResponse.getData());
            }
            config.getSession().record(Keys.CACHED_RESPONSE, params);
            cachedResponse = null;
        }
        if (cachedSessionId != null && cachedSessionId.length() != 0) {
            final Map<String, String> params = new HashMap<>();
            params.put(STRINGS[10], cachedSessionId);
            config.getSession().record(Keys.SESSION_STATUS, params);
        } else if (disabled) {
            // a disabled device is only reported when no session was sent
            config.getSession().record(Keys.SESSION_STATUS);
        }
    }

    public static void cleanupOldCaches(final Context context, final ExecutionContext config) {
        // listFiles returns null when the directory cannot be listed, which the check below
        // handles.
        final File[] files = CacheFiles.getCacheDirectory(context).listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.getName().startsWith(STRINGS[1]) || file.getName().startsWith(STRINGS[3]) || file.getName().startsWith(STRINGS[2])) {
                    CacheFiles.loadCache(context, config, file.getName());
                }
            }
        }
    }

}
