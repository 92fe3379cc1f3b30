/*
 * Keeps a process-wide registry of method hooks and brings up the native hooking machinery they
 * depend on. initialize loads a helper class from a jar written to the cache directory, picks
 * native payloads by CPU ABI and API level, writes each in turn to the files directory and asks
 * the helper to load it. start then checks the machinery with probe hooks before setting
 * initialized. Hooked calls reach invokeHooked, which counts them and hands them through
 * SafeInvoker to dispatch; dispatch returns a registered replacement's value or passes the call to
 * the listeners and returns the original result. All state is static; both hook maps are guarded
 * by the class lock, and bridge and helperClass stay null until initialize succeeds.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class HookRegistry
{
    /**
     * Set by initialize: an ArtHookBridge on API 21 and later, a LegacyHookBridge below that;
     * addListener and putReplacement call into it, so they need a prior successful initialize.
     */
    private static HookBridge bridge;
    /**
     * One listener list per hooked method; the copy-on-write list lets dispatch iterate after
     * releasing the class lock while other threads append listeners.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodHook>> listeners;
    /**
     * At most one replacement per method; dispatch checks it before the listeners, and ResetTask
     * empties the whole map.
     */
    private static Map<Method, MethodReplacement> replacements;
    private static boolean paused;
    /**
     * Once true, initialize returns the cached libraryLoaded without repeating any work; it is set
     * only after the device checks pass, so a blocked device is checked again on every call.
     */
    private static boolean loadAttempted;
    /**
     * Helper class loaded from the jar; initialize, invokeStart and applyPending all call its
     * static methods by reflection.
     */
    private static Class<?> helperClass;
    private static boolean libraryLoaded;
    /**
     * Set by markReady and read by getStatus and isReady; the static block starts it false.
     */
    private static boolean hooksReady;
    /**
     * Set only at the end of a fully successful start; isActive, isEnabled and getStatus all treat
     * false as not running.
     */
    private static boolean initialized;
    /**
     * Set by the probe hook classes while installProbes runs; installProbes returns true only when
     * this flag and the two below are all true.
     */
    static boolean probeCalled;
    /**
     * Holds the boolean returned by the helper's start call in invokeStart.
     */
    private static boolean jarLoaded;
    static boolean probeArgumentPassed;
    static boolean calendarHookCalled;
    /**
     * Both verbose and strict start true in the static block; isActive, isEnabled, isAllowed and
     * getStatus combine them.
     */
    private static boolean verbose;
    private static boolean strict;
    private static boolean started;
    /**
     * Volatile because invokeHooked reads it on every hooked call without taking the class lock.
     */
    private static volatile boolean suspended;
    /**
     * Counts calls currently inside invokeHooked; hasPendingCalls reports whether any are in
     * flight.
     */
    private static final CallCounter activeCalls;
    public static String label;
    /**
     * The 149 decoded entries built in the static block; every use site reads a fixed index, so
     * the order of the entries must not change.
     */
    private static final String[] strings;
    
    /**
     * Changes only the result of isActive: while paused, the strict flag decides it instead of
     * verbose.
     */
    public static synchronized void pause() {
        HookRegistry.paused = true;
    }
    
    public static synchronized void resume() {
        HookRegistry.paused = false;
    }
    
    /**
     * Logs a warning only when the flag is turned off; turning it on is silent.
     */
    public static void setVerbose(final boolean verbose) {
        HookRegistry.verbose = verbose;
        if (!HookRegistry.verbose) {
            Logger.warn(HookRegistry.strings[137], HookRegistry.strings[138]);
        }
    }
    
    public static void setStrict(final boolean strict) {
        HookRegistry.strict = strict;
        if (!HookRegistry.strict) {
            Logger.warn(HookRegistry.strings[71], HookRegistry.strings[72]);
        }
    }
    
    public static void markReady() {
        HookRegistry.hooksReady = true;
    }
    
    /**
     * The checks run in a fixed order and the first match wins. Example: hooksReady true, verbose
     * false, strict true, initialized true; the first three checks fail, the both-flags check
     * fails, verbose is false, so strings[68] is returned.
     */
    public static synchronized String getStatus() {
        if (!HookRegistry.hooksReady) {
            return HookRegistry.strings[70];
        }
        if (!HookRegistry.verbose && !HookRegistry.strict) {
            return HookRegistry.strings[66];
        }
        if (!HookRegistry.initialized) {
            return HookRegistry.strings[67];
        }
        if (HookRegistry.verbose && HookRegistry.strict) {
            return HookRegistry.strings[65];
        }
        if (HookRegistry.verbose) {
            return HookRegistry.strings[69];
        }
        return HookRegistry.strings[68];
    }
    
    /**
     * Without initialization the result is always false. When not paused it equals verbose; when
     * paused it equals strict. Example: initialized, paused, verbose true, strict false gives
     * false.
     */
    public static synchronized boolean isActive() {
        if (!HookRegistry.initialized) {
            return false;
        }
        if (!HookRegistry.paused && HookRegistry.verbose) {
            return true;
        }
        if (!HookRegistry.paused) {
            return false;
        }
        return HookRegistry.strict;
    }
    
    /**
     * True only in the window after markReady and before start completes; once initialized is set
     * it returns false again.
     */
    public static synchronized boolean isReady() {
        if (!HookRegistry.hooksReady) {
            return false;
        }
        if (HookRegistry.initialized) {
            return false;
        }
        return true;
    }
    
    public static synchronized boolean isEnabled() {
        if (!HookRegistry.initialized) {
            return false;
        }
        if (!HookRegistry.verbose) {
            return false;
        }
        return true;
    }
    
    public static synchronized boolean isAllowed() {
        if (!HookRegistry.verbose && !HookRegistry.strict) {
            return false;
        }
        return true;
    }
    
    public static boolean isJarLoaded() {
        return HookRegistry.jarLoaded;
    }
    
    public static void suspend() {
        HookRegistry.suspended = true;
    }
    
    public static void unsuspend() {
        HookRegistry.suspended = false;
    }
    
    /**
     * The counter is raised and lowered around each invokeHooked call, so a true result means some
     * thread is still inside a hook.
     */
    public static boolean hasPendingCalls() {
        return HookRegistry.activeCalls.count() > 0;
    }
    
    private static boolean isUnsupported() {
        return false;
    }
    
    /**
     * With skipChecks false, the blocking and version checks run first and can return false
     * without marking the load as attempted. The outer try is there so that StrictMode's old
     * thread policy is restored on every return, because the payload files are written on the
     * calling thread.
     */
    private static boolean initialize(final Context context, final ExecutionContext sdkContext, final boolean skipChecks) {
        if (HookRegistry.loadAttempted) {
            return HookRegistry.libraryLoaded;
        }
        if (!skipChecks && DeviceCheck.isHookingBlocked()) {
            reportIf(sdkContext, true, HookRegistry.strings[81]);
            return false;
        }
        // shouldUseJarFallback returns true when hooking must be skipped on API 21 and later; it
        // records the reason itself.
        if (!skipChecks && isLollipopOrLater() && shouldUseJarFallback(sdkContext)) {
            return false;
        }
        HookRegistry.loadAttempted = true;
        if (isUnsupported()) {
            sdkContext.getSession().reportError(HookRegistry.strings[82], HookRegistry.strings[116], Build.BRAND + HookRegistry.strings[129] + Build.MODEL);
            return false;
        }
        final List<String> payloads = new ArrayList<String>();
        final List<String> payloadNames = new ArrayList<String>();
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (isLollipopOrLater()) {
                // On API 21 and later the helper jar and the ArtHookBridge are used; below that, a
                // different jar and the LegacyHookBridge.
                HookRegistry.helperClass = loadClassFromJar(context, HookRegistry.strings[106], HookRegistry.strings[100]);
                if (HookRegistry.helperClass == null) {
                    return false;
                }
                final ArtHookBridge artBridge = new ArtHookBridge(HookRegistry.helperClass, sdkContext);
                bridge = artBridge;
                // For each ABI family an extended payload, when applicable, is added before the
                // base payload so that it is tried first; empty payload strings are skipped.
                // useCompatPayloads wins over the API level. Example: API 24 on the second check
                // of this family gives the list [Api24 extended, Api24 base].
                if (EnvironmentUtils.matchesAbiFamily() || EnvironmentUtils.matchesOtherAbiFamily()) {
                    if (EnvironmentUtils.matchesOtherAbiFamily()) {
                        final String extendedPayload;
                        if (artBridge.useCompatPayloads()) {
                            extendedPayload = CompatPayloads.armExtended();
                        }
                        else if (isApi23()) {
                            extendedPayload = Api23Payloads.armExtended();
                        }
                        else if (isApi24Or25()) {
                            extendedPayload = Api24Payloads.armExtended();
                        }
                        else if (isApi26Or27()) {
                            extendedPayload = Api26Payloads.armExtended();
                        }
                        else {
                            extendedPayload = DefaultPayloads.armExtended();
                        }
                        // The name list is kept parallel to the payload list, so the log line
                        // after a successful load can report which payload was used by index i.
                        if (extendedPayload.length() > 0) {
                            payloads.add(extendedPayload);
                            if (artBridge.useCompatPayloads()) {
                                payloadNames.add(HookRegistry.strings[88]);
                            }
                            else if (isApi23()) {
                                payloadNames.add(HookRegistry.strings[90]);
                            }
                            else if (isApi24Or25()) {
                                payloadNames.add(HookRegistry.strings[85]);
                            }
                            else if (isApi26Or27()) {
                                payloadNames.add(HookRegistry.strings[125]);
                            }
                            else {
                                payloadNames.add(HookRegistry.strings[107]);
                            }
                        }
                    }
                    final String basePayload;
                    if (artBridge.useCompatPayloads()) {
                        basePayload = CompatPayloads.arm();
                    }
                    else if (isApi23()) {
                        basePayload = Api23Payloads.arm();
                    }
                    else if (isApi24Or25()) {
                        basePayload = Api24Payloads.arm();
                    }
                    else if (isApi26Or27()) {
                        basePayload = Api26Payloads.arm();
                    }
                    else {
                        basePayload = DefaultPayloads.arm();
                    }
                    if (basePayload.length() > 0) {
                        payloads.add(basePayload);
                        if (artBridge.useCompatPayloads()) {
                            payloadNames.add(HookRegistry.strings[91]);
                        }
                        else if (isApi23()) {
                            payloadNames.add(HookRegistry.strings[84]);
                        }
                        else if (isApi24Or25()) {
                            payloadNames.add(HookRegistry.strings[112]);
                        }
                        else if (isApi26Or27()) {
                            payloadNames.add(HookRegistry.strings[126]);
                        }
                        else {
                            payloadNames.add(HookRegistry.strings[95]);
                        }
                    }
                }
                else if (EnvironmentUtils.abiHasSuffix() || EnvironmentUtils.isAbiExactMatch()) {
                    if (EnvironmentUtils.isAbiExactMatch()) {
                        final String extendedPayload;
                        if (artBridge.useCompatPayloads()) {
                            extendedPayload = CompatPayloads.x86Extended();
                        }
                        else if (isApi23()) {
                            extendedPayload = Api23Payloads.x86Extended();
                        }
                        else if (isApi24Or25()) {
                            extendedPayload = Api24Payloads.x86Extended();
                        }
                        else if (isApi26Or27()) {
                            extendedPayload = Api26Payloads.x86Extended();
                        }
                        else {
                            extendedPayload = DefaultPayloads.x86Extended();
                        }
                        if (extendedPayload.length() > 0) {
                            payloads.add(extendedPayload);
                            if (artBridge.useCompatPayloads()) {
                                payloadNames.add(HookRegistry.strings[108]);
                            }
                            else if (isApi23()) {
                                payloadNames.add(HookRegistry.strings[89]);
                            }
                            else if (isApi24Or25()) {
                                payloadNames.add(HookRegistry.strings[121]);
                            }
                            else if (isApi26Or27()) {
                                payloadNames.add(HookRegistry.strings[109]);
                            }
                            else {
                                payloadNames.add(HookRegistry.strings[105]);
                            }
                        }
                    }
                    final String basePayload;
                    if (artBridge.useCompatPayloads()) {
                        basePayload = CompatPayloads.x86();
                    }
                    else if (isApi23()) {
                        basePayload = Api23Payloads.x86();
                    }
                    else if (isApi24Or25()) {
                        basePayload = Api24Payloads.x86();
                    }
                    else if (isApi26Or27()) {
                        basePayload = Api26Payloads.x86();
                    }
                    else {
                        basePayload = DefaultPayloads.x86();
                    }
                    if (basePayload.length() > 0) {
                        payloads.add(basePayload);
                        if (artBridge.useCompatPayloads()) {
                            payloadNames.add(HookRegistry.strings[113]);
                        }
                        else if (isApi23()) {
                            payloadNames.add(HookRegistry.strings[87]);
                        }
                        else if (isApi24Or25()) {
                            payloadNames.add(HookRegistry.strings[92]);
                        }
                        else if (isApi26Or27()) {
                            payloadNames.add(HookRegistry.strings[110]);
                        }
                        else {
                            payloadNames.add(HookRegistry.strings[122]);
                        }
                    }
                }
                else {
                    // An ABI in neither family is reported and aborts the load; loadAttempted is
                    // already true, so later calls also return false.
                    sdkContext.getSession().reportError(HookRegistry.strings[96], HookRegistry.strings[118], EnvironmentUtils.getCpuAbi());
                    return false;
                }
            }
            else {
                // Before API 21 there is one payload per ABI family and no extended variant.
                HookRegistry.helperClass = loadClassFromJar(context, HookRegistry.strings[104], HookRegistry.strings[111]);
                if (HookRegistry.helperClass == null) {
                    return false;
                }
                bridge = new LegacyHookBridge(HookRegistry.helperClass, sdkContext);
                if (EnvironmentUtils.matchesAbiFamily()) {
                    payloads.add(LegacyPayloads.arm());
                    payloadNames.add(HookRegistry.strings[102]);
                }
                else if (EnvironmentUtils.abiHasSuffix()) {
                    payloads.add(LegacyPayloads.x86());
                    payloadNames.add(HookRegistry.strings[101]);
                }
                else {
                    sdkContext.getSession().reportError(HookRegistry.strings[128], HookRegistry.strings[93], EnvironmentUtils.getCpuAbi());
                    return false;
                }
            }
            // Reached only when every candidate payload string was empty.
            if (payloads.isEmpty()) {
                sdkContext.getSession().reportError(HookRegistry.strings[127], HookRegistry.strings[98], EnvironmentUtils.getCpuAbi());
                return false;
            }
            // One target path is reused for each attempt, overwritten on each pass and deleted in
            // the finally block whether or not loading succeeded.
            final File target = new File(context.getFilesDir().getPath(), HookRegistry.strings[97]);
            try {
                // Each payload is tried in turn; a failure of the last one is reported.
                for (int i = 0; i < payloads.size(); ++i) {
                    // The stream is closed by try-with-resources before the helper loads the file,
                    // so every byte is flushed first.
                    try (final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target))) {
                        bufferedOutputStream.write(PayloadCodec.decode(payloads.get(i)));
                    }
                    NativeSetup.prepare(sdkContext);
                    try {
                        // Example: with two payloads, if loading the first throws, i is 0, not the
                        // last index, so the loop writes and tries the second one.
                        HookRegistry.helperClass.getMethod(HookRegistry.strings[124], String.class).invoke(null, target.getAbsolutePath());
                        HookRegistry.libraryLoaded = true;
                        Logger.info(HookRegistry.strings[83], HookRegistry.strings[99] + payloadNames.get(i));
                        return true;
                    }
                    catch (InvocationTargetException ex) {
                        if (i == payloads.size() - 1) {
                            throw ex;
                        }
                    }
                }
                return false;
            }
            catch (IOException ex2) {
                // Each reflective or I/O failure is reported to the session and yields false;
                // libraryLoaded stays false while loadAttempted stays true, so the failure is
                // cached.
                sdkContext.getSession().reportError(HookRegistry.strings[94], HookRegistry.strings[120] + ex2.getClass().getName() + HookRegistry.strings[123], ExceptionUtil.describe(ex2));
                return false;
            }
            catch (NoSuchMethodException ex3) {
                sdkContext.getSession().reportError(HookRegistry.strings[86], HookRegistry.strings[119], ExceptionUtil.describe(ex3));
                return false;
            }
            catch (IllegalAccessException ex4) {
                sdkContext.getSession().reportError(HookRegistry.strings[117], HookRegistry.strings[115], ExceptionUtil.describe(ex4));
                return false;
            }
            catch (InvocationTargetException ex5) {
                sdkContext.getSession().reportError(HookRegistry.strings[103], HookRegistry.strings[114], ExceptionUtil.describe(ex5));
                return false;
            }
            finally {
                target.delete();
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    /**
     * Steps run in a fixed order: load classes, initialize, an optional session, bridge checks,
     * probe installation, then PostInstall. The first failing step logs and returns false, leaving
     * initialized false.
     */
    public static synchronized boolean start(final Context context, final ExecutionContext sdkContext, final boolean installFlag, final String key, final String value) {
        if (isLollipopOrLater() && SdkFlags.hooksDisabled) {
            return false;
        }
        loadClassesEagerly();
        if (!initialize(context, sdkContext, false)) {
            Logger.info(HookRegistry.strings[23], HookRegistry.strings[27]);
            return false;
        }
        if (key != null) {
            // startSession calls initialize again with skipChecks true, which only returns the
            // cached result because the load was already attempted above.
            startSession(sdkContext, context, key, value);
        }
        if (!HookRegistry.bridge.isEnabled()) {
            Logger.info(HookRegistry.strings[21], HookRegistry.strings[25]);
            return false;
        }
        try {
            if (!HookRegistry.bridge.start(context, installFlag)) {
                Logger.info(HookRegistry.strings[24], HookRegistry.strings[22]);
                return false;
            }
            if (!installProbes()) {
                Logger.info(HookRegistry.strings[20], HookRegistry.strings[19]);
                return false;
            }
            if (!HookRegistry.bridge.isRunning()) {
                Logger.info(HookRegistry.strings[26], HookRegistry.strings[18]);
                return false;
            }
            PostInstall.run();
        }
        finally {
            // Runs on every path after bridge.start was attempted, including its failures, so the
            // bridge is stopped before start returns.
            HookRegistry.bridge.stop();
        }
        HookRegistry.initialized = true;
        return true;
    }
    
    /**
     * A single try covers all the lookups, so the first class that fails to load silently skips
     * every lookup after it.
     */
    private static void loadClassesEagerly() {
        try {
            Class.forName(HookRegistry.strings[50]);
            Class.forName(HookRegistry.strings[41]);
            Class.forName(HookRegistry.strings[47]);
            Class.forName(HookRegistry.strings[52]);
            Class.forName(HookRegistry.strings[42]);
            Class.forName(HookRegistry.strings[46]);
            Class.forName(HookRegistry.strings[45]);
            Class.forName(HookRegistry.strings[48]);
            Class.forName(HookRegistry.strings[37]);
            Class.forName(HookRegistry.strings[53]);
            Class.forName(HookRegistry.strings[36]);
            Class.forName(HookRegistry.strings[33]);
            Class.forName(HookRegistry.strings[35]);
            Class.forName(HookRegistry.strings[30]);
            Class.forName(HookRegistry.strings[40]);
            Class.forName(HookRegistry.strings[44]);
            Class.forName(HookRegistry.strings[34]);
            Class.forName(HookRegistry.strings[51]);
            Class.forName(HookRegistry.strings[43]);
            Class.forName(HookRegistry.strings[32]);
            Class.forName(HookRegistry.strings[29]);
            Class.forName(HookRegistry.strings[39]);
            Class.forName(HookRegistry.strings[38]);
            Class.forName(HookRegistry.strings[49]);
            Class.forName(HookRegistry.strings[31]);
            Class.forName(HookRegistry.strings[28]);
        }
        catch (Exception ex) {}
    }
    
    /**
     * When hooks are not active it asks for a garbage collection on API 21 and later and clears
     * probeCalled, so a later probe has to set it again.
     */
    static void ensureActive() {
        if (!isActive()) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            HookRegistry.probeCalled = false;
        }
    }
    
    /**
     * Installs test hooks, then triggers them right away; the hook classes set the probe flags
     * that decide the result.
     */
    private static boolean installProbes() {
        try {
            addListener(HookProbe.class.getDeclaredMethod("", String.class), new ProbeHook(), 1, false);
            HookProbe.probe(HookRegistry.strings[0]);
            boolean hookCalendarFields = true;
            // Below API 24 a calendar hook is installed and setGregorianChange is called; the
            // shortCircuit flag then decides whether the field-based calendar check also runs.
            if (!isApi24OrLater()) {
                addListener(GregorianCalendar.class.getDeclaredMethod(HookRegistry.strings[3]), new GregorianChangeHook(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                hookCalendarFields = MethodHook.shortCircuit;
            }
            if (hookCalendarFields) {
                // Looks up a two-int method to hook and a no-argument method to call through
                // reflection; any exception from that call is ignored, so the outcome rests on the
                // flags alone.
                final Method hookedMethod = GregorianCalendar.class.getDeclaredMethod(HookRegistry.strings[2], int.class, int.class);
                final Method callingMethod = GregorianCalendar.class.getDeclaredMethod(HookRegistry.strings[5]);
                if (hookedMethod != null && callingMethod != null) {
                    addListener(hookedMethod, new CalendarHook(), 0, false);
                    try {
                        // Only triggers the hook installed above.
                        callingMethod.invoke(new GregorianCalendar());
                    }
                    catch (Exception ex) {}
                }
            }
            if (!HookRegistry.probeCalled) {
                return false;
            }
            if (!HookRegistry.probeArgumentPassed) {
                return false;
            }
            return HookRegistry.calendarHookCalled;
        }
        catch (NoSuchMethodException ex2) {
            Logger.error(HookRegistry.strings[4], HookRegistry.strings[1], ex2);
            return false;
        }
    }
    
    /**
     * Runs at most once per process: started is set before any other check, so a failed attempt is
     * never retried.
     */
    public static synchronized void startSession(final ExecutionContext sdkContext, final Context context, final String key, final String value) {
        if (HookRegistry.started) {
            return;
        }
        HookRegistry.started = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        // skipChecks is true here, so the device blocking and version checks in initialize are
        // bypassed.
        if (!initialize(context, sdkContext, true)) {
            Logger.info(HookRegistry.strings[64], HookRegistry.strings[63]);
            return;
        }
        HookRegistry.jarLoaded = invokeStart(sdkContext, key, value);
    }
    
    /**
     * Calls a two-String static method on the helper and unboxes its Boolean result; each
     * reflective failure is reported to the session and gives false.
     */
    private static boolean invokeStart(final ExecutionContext sdkContext, final String key, final String value) {
        try {
            final boolean booleanValue = (Boolean) HookRegistry.helperClass.getMethod(HookRegistry.strings[140], String.class, String.class).invoke(null, key, value);
            Logger.info(HookRegistry.strings[145], HookRegistry.strings[146] + booleanValue + HookRegistry.strings[148] + key);
            return booleanValue;
        }
        catch (NoSuchMethodException ex) {
            sdkContext.getSession().reportError(HookRegistry.strings[139], HookRegistry.strings[144], ExceptionUtil.describe(ex));
            return false;
        }
        catch (IllegalAccessException ex2) {
            sdkContext.getSession().reportError(HookRegistry.strings[143], HookRegistry.strings[147], ExceptionUtil.describe(ex2));
            return false;
        }
        catch (InvocationTargetException ex3) {
            sdkContext.getSession().reportError(HookRegistry.strings[142], HookRegistry.strings[141], ExceptionUtil.describe(ex3));
            return false;
        }
    }
    
    /**
     * Passes -1 to applyPending; both methods do nothing unless SdkFlags.resetEnabled is set.
     */
    public static void applyDefault() {
        if (SdkFlags.resetEnabled) {
            applyPending(-1);
        }
    }
    
    /**
     * Hands a ResetTask to TaskDispatcher so that all replacements are cleared, then passes i to a
     * helper method; any exception from the reflective call is only logged at debug level.
     */
    public static void applyPending(final int i) {
        if (SdkFlags.resetEnabled) {
            TaskDispatcher.runOnThread(new ResetTask());
            Logger.debug(HookRegistry.strings[11], HookRegistry.strings[10]);
            try {
                HookRegistry.helperClass.getMethod(HookRegistry.strings[9], int.class).invoke(null, i);
            }
            catch (Exception ex) {
                Logger.debug(HookRegistry.strings[8], HookRegistry.strings[7] + ex);
            }
        }
    }
    
    /**
     * Drops all method replacements, so hooked calls return their own results again.
     */
    private static final class ResetTask extends Counters {
        @Override
        public void run() {
            // Takes the same class lock that dispatch and putReplacement use, so the map is never
            // cleared in the middle of a lookup.
            synchronized (HookRegistry.class) {
                HookRegistry.replacements.clear();
            }
        }
    }
    
    /**
     * The bridge is told about a method only when it is in neither map, so the argCount and
     * hookFlag of the first registration stay in effect and later calls only append. The same
     * listener added twice is called twice.
     */
    static synchronized void addListener(final Method method, final MethodHook listener, final int argCount, final boolean hookFlag) {
        if (!HookRegistry.listeners.containsKey(method)) {
            if (!HookRegistry.replacements.containsKey(method)) {
                HookRegistry.bridge.register(method, argCount, hookFlag);
            }
            HookRegistry.listeners.put(method, new CopyOnWriteArrayList<MethodHook>());
        }
        HookRegistry.listeners.get(method).add(listener);
    }
    
    /**
     * Does nothing unless isActive is true; it registers with argCount 0 whatever the method's
     * parameter count.
     */
    public static synchronized void addHookIfEnabled(final Method method, final MethodHook listener) {
        if (!isActive()) {
            return;
        }
        addListener(method, listener, 0, false);
    }
    
    /**
     * Uses the method's parameter count as argCount, up to 7. Example: an 8-parameter method
     * throws IllegalArgumentException, but only when hooks are active, because the isActive check
     * comes first.
     */
    public static synchronized void addHookWithArgs(final Method method, final MethodHook listener) {
        if (!isActive()) {
            return;
        }
        final int length = method.getParameterTypes().length;
        if (length > 7) {
            throw new IllegalArgumentException(HookRegistry.strings[55]);
        }
        addListener(method, listener, length, false);
    }
    
    /**
     * Adds the listener only when the method has no listener list yet; otherwise the new listener
     * is dropped.
     */
    public static synchronized void ensureListener(final Method method, final MethodHook listener) {
        if (!HookRegistry.listeners.containsKey(method)) {
            addHookIfEnabled(method, listener);
        }
    }
    
    public static synchronized void ensureHook(final Method method, final MethodHook listener) {
        if (!HookRegistry.listeners.containsKey(method)) {
            addHookWithArgs(method, listener);
        }
    }
    
    /**
     * Only a missing method gives false; true is returned even when hooks are inactive and nothing
     * was added, and the over-7-parameter exception still propagates.
     */
    public static boolean addListenerByName(final MethodHook listener, final Class<?> clazz, final String name, final Class<?>... parameterTypes) {
        try {
            addHookWithArgs(Reflect.getMethod(clazz, name, parameterTypes), listener);
            return true;
        }
        catch (NoSuchMethodException ex) {
            return false;
        }
    }
    
    /**
     * Walks the class and then each superclass in turn until getSuperclass returns null. When
     * shortCircuit is set, only the first element of getDeclaredMethods is checked in each class,
     * and Java does not specify the order of that array.
     */
    public static void addListenerToMethods(final Class<?> clazz, final String name, final MethodHook listener) {
        final boolean shortCircuit = MethodHook.shortCircuit;
        if (clazz == null) {
            return;
        }
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int length = declaredMethods.length, i = 0; i < length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(name)) {
                ensureListener(method, listener);
            }
            if (shortCircuit) {
                break;
            }
        }
        addListenerToMethods(clazz.getSuperclass(), name, listener);
    }
    
    /**
     * A later call for the same method replaces the earlier replacement; the bridge registration
     * happens only once per method, with argCount 0.
     */
    static synchronized void putReplacement(final Method method, final MethodReplacement replacement) {
        if (!HookRegistry.replacements.containsKey(method) && !HookRegistry.listeners.containsKey(method)) {
            HookRegistry.bridge.register(method, 0, false);
        }
        HookRegistry.replacements.put(method, replacement);
    }
    
    /**
     * While suspended, calls on View targets return the original result at once and are not
     * counted. Otherwise the counter is lowered in finally, so a throwing hook cannot leave it
     * raised.
     */
    public static Object invokeHooked(final Object target, final Method method, final Object result, final Object... args) {
        if (HookRegistry.suspended && target instanceof View) {
            return result;
        }
        try {
            HookRegistry.activeCalls.enter();
            return SafeInvoker.invoke(HookRegistry.strings[6], result, new DispatchCall(method, target, result, args), false);
        }
        finally {
            HookRegistry.activeCalls.exit();
        }
    }
    
    /**
     * Both lookups happen under the class lock, but the replacement and listeners run after it is
     * released. A replacement's value wins and no listener is called. With shortCircuit set, the
     * do-while stops after the first listener. The tracer exit in finally pairs with the enter
     * even when a hook throws.
     */
    static Object dispatch(final Object target, final Method method, final Object result, final Object[] args) {
        final boolean shortCircuit = MethodHook.shortCircuit;
        if (Tracing.tracer != null) {
            Tracing.tracer.onEnter(method, args.length);
        }
        try {
            final MethodReplacement replacement;
            final CopyOnWriteArrayList<MethodHook> list;
            synchronized (HookRegistry.class) {
                replacement = HookRegistry.replacements.get(method);
                list = HookRegistry.listeners.get(method);
            }
            if (replacement != null) {
                return replacement.invoke(method, target, result);
            }
            if (list != null) {
                final Iterator<MethodHook> iterator = list.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    iterator.next().onCall(method, target, args, result);
                } while (!shortCircuit);
            }
            return result;
        }
        finally {
            if (Tracing.tracer != null) {
                Tracing.tracer.onExit();
            }
        }
    }
    
    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    
    /**
     * True means hooking is skipped, and every true path records its reason through reportIf.
     * Example: API 26 where the field read returns 0, not an OEM device and a non-matching
     * manufacturer gives false.
     */
    static boolean shouldUseJarFallback(final ExecutionContext sdkContext) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return reportIf(sdkContext, true, HookRegistry.strings[136]);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // On API 23 to 28 a Build.VERSION field is read by name; a nonzero value or any
                // failure to read it blocks hooking.
                if (Build.VERSION.class.getField(HookRegistry.strings[133]).getInt(null) != 0) {
                    return reportIf(sdkContext, true, HookRegistry.strings[130]);
                }
            }
            catch (Exception ex2) {
                return reportIf(sdkContext, true, HookRegistry.strings[135]);
            }
        }
        if (isOemDevice()) {
            // For devices matched by isOemDevice, hooking is blocked only when DeviceCheck reports
            // the vendor as unsupported.
            return reportIf(sdkContext, !DeviceCheck.isVendorSupported(), HookRegistry.strings[131]);
        }
        if (Build.MANUFACTURER.toLowerCase().startsWith(HookRegistry.strings[134])) {
            return reportIf(sdkContext, true, HookRegistry.strings[132]);
        }
        return false;
    }
    
    /**
     * Records the reason only when the condition holds, and returns the condition so callers can
     * return it directly.
     */
    private static boolean reportIf(final ExecutionContext sdkContext, final boolean condition, final String reason) {
        if (condition) {
            sdkContext.getSession().record(Keys.HOOKING_DISABLED, new DisabledReason(reason));
        }
        return condition;
    }
    
    /**
     * The manufacturer must start with one stored string, and the model must contain any of six
     * others. Both device values are lowercased first, so only lowercase stored strings can match.
     */
    public static boolean isSpecialDevice() {
        final String lowerCase = Build.MODEL.toLowerCase();
        if (Build.MANUFACTURER.toLowerCase().startsWith(HookRegistry.strings[56])) {
            if (lowerCase.contains(HookRegistry.strings[57])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[60])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[62])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[61])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[59])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[58])) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isOemDevice() {
        return isListedDevice() || isSpecialDevice();
    }
    
    /**
     * Unlike isSpecialDevice, the manufacturer must match exactly rather than by prefix; the model
     * may contain any of five strings.
     */
    public static boolean isListedDevice() {
        final String lowerCase = Build.MODEL.toLowerCase();
        if (Build.MANUFACTURER.toLowerCase().equals(HookRegistry.strings[15])) {
            if (lowerCase.contains(HookRegistry.strings[12])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[13])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[16])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[14])) {
                return true;
            }
            if (lowerCase.contains(HookRegistry.strings[17])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * These exact-level checks choose the payload set in initialize. Any level outside 23 to 27,
     * when compat payloads are not used, falls to the default set; example: API 28 uses
     * DefaultPayloads.
     */
    static boolean isApi23() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }
    
    static boolean isApi24Or25() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }
    
    static boolean isApi26Or27() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }
    
    static boolean isApi28() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }
    
    static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
    
    /**
     * The jar is built only when the cache file is missing; an existing file is reused as it is.
     * Writing goes to a temp file that is renamed afterwards, so a half-written jar never takes
     * the final name. A class loader is then built by reflection and asked for the helper class.
     * Every failure gives null.
     */
    private static Class<?> loadClassFromJar(final Context context, final String payload, final String name) {
        try {
            final byte[] bytes = PayloadCodec.decode(payload);
            final File file = new File(context.getCacheDir(), HookRegistry.strings[75] + name + HookRegistry.strings[80]);
            if (!file.exists()) {
                final File tempFile = File.createTempFile(HookRegistry.strings[77], HookRegistry.strings[74], context.getCacheDir());
                try (final JarOutputStream stream = new JarOutputStream(new FileOutputStream(tempFile))) {
                    stream.putNextEntry(new JarEntry(HookRegistry.strings[76]));
                    stream.write(bytes);
                    stream.closeEntry();
                } catch (IOException ex) {
                    tempFile.delete();
                    throw ex;
                }
                tempFile.renameTo(file);
            }
            // The loader's constructor takes the jar path, the cache directory, a null third
            // argument and this class's loader as parent.
            final Object loader = Class.forName(HookRegistry.strings[73])
                    .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(file.getPath(), context.getCacheDir().getAbsolutePath(), null, HookRegistry.class.getClassLoader());
            return (Class<?>) loader.getClass().getMethod(HookRegistry.strings[78], String.class).invoke(loader, HookRegistry.strings[79]);
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
        catch (InvocationTargetException ex) {
            return null;
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (NoSuchMethodException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    static String getTag() {
        return HookRegistry.strings[54];
    }
    
    // Strings are stored XOR-encoded and decoded once when the class loads.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        // The length check keeps the do-while from reading index 0 of an empty array.
        if (chars.length > 0) do {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Decodes all 149 entries in order; the encoded table must hold at least that many, or the
        // loop overruns it.
        final String[] decoded = new String[149];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        HookRegistry.hooksReady = false;
        HookRegistry.initialized = false;
        HookRegistry.jarLoaded = false;
        HookRegistry.paused = false;
        // Both flags start true, so after a successful start isActive and isEnabled return true
        // until a flag is turned off or hooks are paused.
        HookRegistry.verbose = true;
        HookRegistry.strict = true;
        HookRegistry.suspended = false;
        activeCalls = new CallCounter();
        // Both maps are created here, before any hook can be added; addListener, putReplacement
        // and dispatch rely on them being non-null.
        listeners = new HashMap<Method, CopyOnWriteArrayList<MethodHook>>();
        replacements = new HashMap<Method, MethodReplacement>();
        HookRegistry.helperClass = null;
        HookRegistry.started = false;
        // The label depends on whether the device runs API 24 or later, and is decoded like the
        // table entries.
        HookRegistry.label = decode(isApi24OrLater() ? "" : "");
        HookRegistry.loadAttempted = false;
        HookRegistry.libraryLoaded = false;
        HookRegistry.probeCalled = false;
        HookRegistry.probeArgumentPassed = false;
        HookRegistry.calendarHookCalled = false;
    }
}
