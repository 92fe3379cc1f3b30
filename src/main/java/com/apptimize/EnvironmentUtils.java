package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentUtils
{
    private static final String[] STRINGS = new String[49];

    // the string table is stored XOR-encoded and decoded once at class load
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                switch (pos % 5) {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 49;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    // preference keys that UserIdentifier and StoredValueCallback write
    static final String USER_ID_KEY = STRINGS[42];
    static final String STORED_VALUE_KEY = STRINGS[29];

    public static final String TAG =
            EnvironmentUtils.class.getSimpleName();

    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;

    private static final Set<String> EXPECTED_SUBJECT_SEGMENTS = new HashSet<>(Arrays.asList(
            STRINGS[48],
            STRINGS[47],
            STRINGS[46]));

    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    private static Boolean debuggable = null;

    public static String loadStoredValue(Context context, ExecutionContext apptimizeConfig)
    {
        final Context appContext = context.getApplicationContext();

        final AtomicReference<String> value = new AtomicReference<>(null);
        value.set(StorageManager.getInstance().getString(appContext, STRINGS[29], null));

        // if still not loaded request it to be loaded
        if (value.get() == null) {
            StorageManager.getInstance().runTask(appContext, new StoredValueCallback(value));
        }

        return value.get();
    }

    // Is this the very first time we've seen this app?
    public static boolean isFirstRun(Context context, ExecutionContext apptimizeConfig)
    {
        if (firstRun == null) {
            checkVersionChange(context, apptimizeConfig);
        }

        return firstRun;
    }

    // Has this app changed version (version name and/or version code)?
    public static boolean isVersionChanged(Context context, ExecutionContext apptimizeConfig)
    {
        if (versionChanged == null) {
            checkVersionChange(context, apptimizeConfig);
        }

        return versionChanged;
    }

    private static void checkVersionChange(final Context context, final ExecutionContext apptimizeConfig)
    {
        firstRun = false; // default to false
        versionChanged = false; // default to false

        // get app version (versionName + versionCode)
        final String currentVersion;
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = pInfo.versionName + ' ' + Integer.toString(pInfo.versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.warn(TAG, STRINGS[44], e);
            return;
        }

        // retrieve last version from storage (if it exists)
        final String lastVersion = StorageManager.getInstance().getString(context, STRINGS[43], null);

        // if have an installed version, check that it matches our
        // current version (versionName + versionCode)
        firstRun = (lastVersion == null);
        if (lastVersion != null) {
            if (currentVersion.equals(lastVersion)) {
                return;
            }
        }

        // app version changed
        versionChanged = true;

        StorageManager.getInstance().putString(context, STRINGS[43], currentVersion );
    }

    // Get the stored ID.
    public static String loadStoredIdentifier(Context context)
    {
        return StorageManager.getInstance().getString(context, STRINGS[42], null);
    }

    // Store the stored ID.
    public static void storeIdentifier(Context context, String identifier)
    {
        StorageManager.getInstance().runTask(context, new UserIdentifier(identifier));
    }

    // helper function to check current thread
    public static boolean isOnMainThread()
    {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    // check whether the given Activity has the window focus
    public static boolean hasWindowFocus(Context context)
    {
        Activity foundActivity = findActivity(context);
        return (foundActivity != null && foundActivity.hasWindowFocus());
    }

    /**
     * Finds the {@code Activity} for the given context.
     * <p/>
     * The context itself, or the base context of a {@code ContextWrapper}, is used when it is an {@code Activity}.
     * Otherwise this falls back to reflection over a map of activity records and returns the activity of the first
     * record whose boolean flag field is false.
     *
     * @return The activity found, or {@code null} if none was found.
     */
    public static Activity findActivity(Context context)
    {
        if (context instanceof Activity)
            return (Activity)context;
        else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity)
                return (Activity)baseContext;
        }

        try {
            final Class hostClass = Class.forName(STRINGS[11]);
            final Object hostInstance = hostClass.getMethod(STRINGS[13]).invoke(null);
            final Field recordsField = hostClass.getDeclaredField(STRINGS[14]);

            recordsField.setAccessible(true);

            final Map records = (Map) recordsField.get(hostInstance);

            if (records == null) {
                return null;
            }

            for (Object record : records.values()) {
                final Class recordClass = record.getClass();
                final Field flagField = recordClass.getDeclaredField(STRINGS[9]);

                flagField.setAccessible(true);

                if (!flagField.getBoolean(record)) {
                    final Field activityField = recordClass.getDeclaredField(STRINGS[4]);

                    activityField.setAccessible(true);

                    return (Activity) activityField.get(record);
                }
            }
            return null;
        } catch (final ClassNotFoundException cnfExc) {
            Log.debug(TAG, STRINGS[2], cnfExc);
        } catch (final IllegalAccessException iaExc) {
            Log.debug(TAG, STRINGS[5], iaExc);
        } catch (final InvocationTargetException itExc) {
            Log.debug(TAG, STRINGS[12], itExc);
        } catch (final NoSuchFieldException nsfExc) {
            Log.debug(TAG, STRINGS[3], nsfExc);
        } catch (final NoSuchMethodException nsmExc) {
            Log.debug(TAG, STRINGS[10], nsmExc);
        } catch (final ClassCastException ccExc) {
            Log.debug(TAG, STRINGS[8], ccExc);
        } catch (final NullPointerException npExec) {
            Log.debug(TAG, STRINGS[6], npExec);
        } catch (final Exception exception) {
            Log.debug(TAG, STRINGS[7], exception);
        }
        return null;
    }

    public static synchronized boolean isDebuggable(Context context, ExecutionContext apptimizeConfig)
    {
        if (debuggable == null) {
            debuggable = computeDebuggable(context, apptimizeConfig);
        }

        return debuggable;
    }


    private static boolean computeDebuggable(Context context, ExecutionContext apptimizeConfig)
    {
        // first check if the application is debuggable
        ApplicationInfo appInfo = context.getApplicationInfo();
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        // PackageInfo for our package name
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.error(TAG, STRINGS[33], e);
            return false;
        }

        // used to map signatures to certificates
        final CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(STRINGS[35]);
        } catch (final CertificateException e) {
            Log.error(TAG, STRINGS[32], e);
            return false;
        }

        // look for a cert that matches what we expect
        if (packageInfo.signatures == null) {
            return false;
        }
        for (final Signature signature : packageInfo.signatures) {
            try {
                // extract X.509 certificate from the signature
                final X509Certificate cert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

                // compare the segments of the certificate's subject name
                // against the expected set
                final X500Principal subjectName = cert.getSubjectX500Principal();

                final String[] subjectNameSegments = subjectName.getName().split("");

                final Set<String> subjectNameSet = new HashSet<>(Arrays.asList(subjectNameSegments));

                // if match our policy, we'll consider it an debug configuration
                if (subjectNameSet.containsAll(EXPECTED_SUBJECT_SEGMENTS)) {
                    return true;
                } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    if (apptimizeConfig != null) {
                        // we're debuggable, so also record the certificate
                        apptimizeConfig.getSession().record(Keys.CERTIFICATE, new CertificateInfo(cert));
                    }
                }
            } catch (final CertificateException e) {
                Log.info(TAG, STRINGS[34], e);
            }
        }
        return false;
    }

    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String instanceId)
    {
        if (apptimizeOptions.getDeviceName() != null)
            return apptimizeOptions.getDeviceName();
        return Build.MODEL + " " + instanceId.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(Context context, boolean environment) throws JSONException
    {
        JSONObject deviceData = new JSONObject();
        deviceData.put(STRINGS[23], STRINGS[20]);
        deviceData.put(STRINGS[19], STRINGS[25]);
        deviceData.put(STRINGS[21], Build.VERSION.RELEASE);
        deviceData.put(STRINGS[24], environment);
        deviceData.put(STRINGS[22], getVersionName(context));
        return deviceData;
    }

    private static String cpuAbi;

    public static String getCpuAbi()
    {
        if(cpuAbi != null) {
            return cpuAbi;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    public static boolean matchesAbiFamily()
    {
        String abi = getCpuAbi();

        if(!abi.startsWith(STRINGS[30])) {
            return false;
        }

        if(abi.equals(STRINGS[31])) {
            return false;
        }

        if(matchesOtherAbiFamily()) {
            return false;
        }

        return true;
    }

    public static boolean matchesOtherAbiFamily()
    {
        String abi = getCpuAbi();
        if(abi.equals(STRINGS[41])) {
            return true;
        }
        if(abi.startsWith(STRINGS[40])) {
            return true;
        }
        return false;
    }

    public static boolean abiHasSuffix()
    {
        return getCpuAbi().endsWith(STRINGS[1]);
    }

    public static boolean isAbiExactMatch()
    {
        return getCpuAbi().equals(STRINGS[26]);
    }

    public static String getInstallationId(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "";
        }

        return IdProvider.getClipboardText(context);
    }

    /**
     * Tells whether or not we're in the "main" process of an application.
     *
     * @param context The context to use.
     *
     * @return True if the current process has the application's process name, and false otherwise.
     */
    public static boolean isMainProcess(Context context)
    {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String myProcessName = getCurrentProcessName(context);
            return packageInfo.applicationInfo.processName.equals(myProcessName);
        } catch (PackageManager.NameNotFoundException e) {
            // Everything should exist.
            Log.severe(TAG, STRINGS[39]);
            return false;
        }
    }

    /**
     * Tells whether or not this application has an Activity running in a different process.
     *
     * @param context Context to query package manager with.
     *
     * @return Returns true if any of the Activities are not running in the Applications main process.
     */
    public static boolean hasActivityInOtherProcess(final Context context)
    {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            if (packageInfo.activities == null) {
                return false;
            }
            for (final ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            return false;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.severe(TAG, STRINGS[0]);
            return true;
        }
    }

    public static String getCurrentProcessName(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(STRINGS[17]);
        if (activityManager == null) {
            return "";
        }
        List processesInfo = activityManager.getRunningAppProcesses();

        if (processesInfo == null) {
            Log.verbose(TAG, STRINGS[15]);
            return "";
        }

        for (Object obj : processesInfo) {
            ActivityManager.RunningAppProcessInfo runningProcess = (ActivityManager.RunningAppProcessInfo)obj;
            if (runningProcess.pid == android.os.Process.myPid()) {
                return runningProcess.processName;
            }
        }

        Log.verbose(TAG, STRINGS[16]);
        return "";
    }

    /**
     * Get the name of the process declared for a service with the given name.
     *
     * @param context Context to query the package manager for.
     * @param serviceClassName Class name of the service.
     *
     * @return The process name declared for the service, or {@code ""} if no such service is found.
     */
    public static String getServiceProcessName(Context context, String serviceClassName)
    {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo service : packageInfo.services) {
                    if (service.name != null && service.name.equals(serviceClassName)) {
                        return service.processName;
                    }
                }
            }

            Log.verbose(TAG, STRINGS[36] + serviceClassName + STRINGS[37]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.severe(TAG, STRINGS[38]);
            return "";
        }
    }

    public static String getVersionName(Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.warn(TAG, STRINGS[28], e);
        }
        return STRINGS[27];
    }

    // manufacturer with a capitalized first letter, followed by the model
    public static String getManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;

        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity)
    {

        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(Counters runnable)
    {
        final TaskRunnable taskRunnable = new TaskRunnable(runnable);

        if (mainHandler != null) {
            mainHandler.post(taskRunnable);
        } else {
            ThreadPools.background.submit(taskRunnable);
        }
    }

    public static File getStorageDirectory()
    {
        File dataDirectory = Environment.getExternalStorageDirectory();

        File storageDirectory = new File(dataDirectory, STRINGS[18]);
        return storageDirectory;
    }
}
