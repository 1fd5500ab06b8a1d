/*
 * Gathers device, package and process facts for the rest of the SDK, and caches the costly ones in
 * static fields. The install id, the stored app key and the last-seen app version go through
 * KeyValueStore. Version, signing and process queries all go through getPackageInfo, which can
 * also throw a simulated failure driven by FaultInjection. The CPU ABI, debuggability and the
 * first-run and version-changed flags are computed on first request and then reused. Log messages,
 * preference keys and comparison values come from the strings table filled by the static
 * initializer, which class loading runs before any method here.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    /**
     * Cached result of isDebugSigned. It stays null until the first isDebuggable call, which fills
     * it under the DeviceUtils.class lock.
     */
    private static Boolean debuggable;
    /**
     * isDebugSigned reports a debug signature only when a certificate's subject name, once split
     * into tokens, contains every one of these entries.
     */
    private static final Set<String> expectedSubjectTokens;
    /**
     * Filled by checkVersion in the same pass as versionChanged. Null means checkVersion has not
     * run yet in this process.
     */
    private static Boolean isFirstRun;
    /**
     * Handler bound to the main looper, or null when no main looper existed at class load. When it
     * is null, runOnMainThread uses the executor instead.
     */
    private static final Handler mainHandler;
    private static Boolean versionChanged;
    /**
     * Simple class name, passed as the tag to every log call in this class.
     */
    public static final String className;
    /**
     * Primary ABI, filled lazily by getCpuAbi and reused afterwards.
     */
    private static String cpuAbi;

    /**
     * Strings filled once by the static initializer. Each method reads them by fixed position, so
     * inserting or reordering entries would shift every use.
     */
    private static final String[] strings;

    /**
     * Reads the stored install id. If none is stored, it runs an InstallIdCallback through
     * KeyValueStore.execute, sharing the same AtomicReference so the callback can fill it. It
     * returns whatever the reference holds once execute has returned. The agent context is not
     * consulted.
     */
    public static String getInstallId(Context context, AgentContext agentContext) {
        Context applicationContext = context.getApplicationContext();
        AtomicReference atomicReference = new AtomicReference(null);
        try {
            atomicReference.set(KeyValueStore.getInstance().getString(applicationContext, strings[47], null));
            if (atomicReference.get() == null) {
                KeyValueStore.getInstance().execute(applicationContext, new InstallIdCallback(atomicReference));
            }
            return (String) atomicReference.get();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Runs checkVersion on the first call only. The answer then stays fixed for the life of the
     * process, even though checkVersion has already written the new version to the store.
     */
    public static boolean isFirstRunCheck(Context context, AgentContext agentContext) {
        try {
            if (isFirstRun == null) {
                checkVersion(context, agentContext);
            }
            return isFirstRun.booleanValue();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Shares one checkVersion pass with isFirstRunCheck. Whichever method is called first sets
     * both flags, and the other method reuses them.
     */
    public static boolean hasVersionChanged(Context context, AgentContext agentContext) {
        try {
            if (versionChanged == null) {
                checkVersion(context, agentContext);
            }
            return versionChanged.booleanValue();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Compares the app's current "versionName versionCode" text with the one last stored, and
     * writes the new text when they differ. Both flags are preset to false, so a failed package
     * lookup leaves them false rather than null, and later calls do not retry. Example: with "1.2
     * 12" stored and "1.3 13" current, isFirstRun is false and versionChanged is true. With
     * nothing stored, both flags are true.
     */
    private static void checkVersion(Context context, AgentContext agentContext) {
        isFirstRun = false;
        versionChanged = false;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo(context, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.error(className, strings[44], e);
            return;
        }
        // Combining name and code means a change in either one counts as a new version. A null
        // versionName becomes the text "null" through string concatenation.
        String str = packageInfo.versionName + " " + packageInfo.versionCode;
        String storedVersion = KeyValueStore.getInstance().getString(context, strings[43], null);
        isFirstRun = Boolean.valueOf(storedVersion == null);
        // A missing stored value also takes this branch, so the first run always writes the
        // version.
        if (storedVersion == null || !str.equals(storedVersion)) {
            versionChanged = true;
            KeyValueStore.getInstance().putString(context, strings[43], str);
        }
    }

    /**
     * Returns null when no app key has been stored.
     */
    public static String getStoredAppKey(Context context) {
        return KeyValueStore.getInstance().getString(context, strings[52], null);
    }

    /**
     * Passes the given string to a CustomerIdCallback run by KeyValueStore.execute. Nothing comes
     * back to the caller.
     */
    public static void registerCallback(Context context, String str) {
        KeyValueStore.getInstance().execute(context, new CustomerIdCallback(str));
    }

    public static boolean isOnMainThread() {
        try {
            // A background thread without a looper gets null from myLooper, so it is reported as
            // not the main thread.
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returns false when no Activity can be found. Otherwise it returns the window-focus state of
     * the Activity that findActivity resolved.
     */
    public static boolean isActivityFocused(Context context) {
        Activity findActivity = findActivity(context);
        try {
            return findActivity != null && findActivity.hasWindowFocus();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Looks for an Activity in three steps: the context itself, then its immediate base context,
     * then a reflective scan. The scan runs only when ApptimizeCore reports its registry ready. It
     * gets an instance from a static no-argument method on a class named in the strings table,
     * reads a map field from that instance, and returns the activity field of the first record
     * whose boolean flag field is false. Each reflection failure is logged locally and yields
     * null.
     */
    public static Activity findActivity(Context context) {
        boolean singlePass = Apptimize.singlePass;
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            // Only one level of wrapping is unwrapped. A wrapper around another wrapper falls
            // through to the reflective scan.
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        // This return happens before the try block, so flushHooks is not called on this path.
        if (!ApptimizeCore.isRegistryReady()) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(strings[30]);
            Object currentInstance = cls.getMethod(strings[26]).invoke(null);
            Field declaredField = cls.getDeclaredField(strings[28]);
            declaredField.setAccessible(true);
            Object recordMap = declaredField.get(currentInstance);
            if (recordMap == null) {
                return null;
            }
            // The map's iteration order decides which record wins when several records have the
            // flag set to false.
            for (Object record : ((Map) recordMap).values()) {
                Class<?> recordClass = record.getClass();
                Field flagField = recordClass.getDeclaredField(strings[31]);
                flagField.setAccessible(true);
                if (!flagField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField(strings[27]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
                // With singlePass set, only the first record is examined.
                if (singlePass) {
                    break;
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            // This handler logs and then falls through to the final return null instead of
            // returning here. The result is the same null.
            ApptimizeLog.errorLocal(className, strings[21], e);
        } catch (IllegalAccessException e) {
            ApptimizeLog.errorLocal(className, strings[29], e);
            return null;
        } catch (InvocationTargetException e) {
            ApptimizeLog.errorLocal(className, strings[32], e);
            return null;
        } catch (NoSuchFieldException e) {
            ApptimizeLog.errorLocal(className, strings[22], e);
            return null;
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorLocal(className, strings[24], e);
            return null;
        } catch (ClassCastException e) {
            ApptimizeLog.errorLocal(className, strings[23], e);
            return null;
        } catch (NullPointerException e) {
            ApptimizeLog.errorLocal(className, strings[25], e);
            return null;
        } catch (Exception e) {
            ApptimizeLog.errorLocal(className, strings[20], e);
            return null;
        } finally {
            // Runs on every exit from the try block, whether an Activity was found, none was
            // found, or reflection failed.
            ApptimizeCore.flushHooks();
        }
        return null;
    }

    /**
     * Computes isDebugSigned once and caches the answer in debuggable. The synchronized modifier
     * and the explicit block both lock DeviceUtils.class, so concurrent first calls compute it
     * only once.
     */
    public static synchronized boolean isDebuggable(Context context, AgentContext agentContext) {
        boolean booleanValue;
        synchronized (DeviceUtils.class) {
            try {
                if (debuggable == null) {
                    debuggable = isDebugSigned(context, agentContext);
                }
                booleanValue = debuggable.booleanValue();
            } catch (RuntimeException e) {
                throw e;
            }
        }
        return booleanValue;
    }

    /**
     * Returns true at once when bit 2 (FLAG_DEBUGGABLE) is set in the app's ApplicationInfo flags.
     * Otherwise it loads the package with flag 64 (GET_SIGNATURES) and parses each signature as an
     * X.509 certificate. A certificate whose subject-name tokens include every expected token
     * makes the result true. If the package or the certificate factory cannot be obtained, the
     * method logs a warning and returns false.
     */
    private static boolean isDebugSigned(Context context, AgentContext agentContext) {
        boolean singlePass = Apptimize.singlePass;
        if ((context.getApplicationInfo().flags & 2) != 0) {
            return true;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo(context, 64);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.warningForced(className, strings[48], e);
            return false;
        }
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(strings[50]);
        } catch (CertificateException e) {
            ApptimizeLog.warningForced(className, strings[51], e);
            return false;
        }
        Signature[] signatureArr = packageInfo.signatures;
        int length = signatureArr.length;
        int i = 0;
        while (i < length) {
            try {
                X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signatureArr[i].toByteArray()));
                if (new HashSet(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(expectedSubjectTokens)) {
                    return true;
                }
                // A non-matching certificate is reported as a DEBUG_CERTIFICATE event only when
                // the package's own flags mark it debuggable and an agent context was supplied.
                if ((packageInfo.applicationInfo.flags & 2) != 0 && agentContext != null) {
                    agentContext.getEventReporter().report(EventKey.DEBUG_CERTIFICATE, new CertificateEvent(x509Certificate));
                }
            } catch (CertificateException e) {
                ApptimizeLog.warning(className, strings[49], e);
            }
            i++;
            // With singlePass set, only the first signature is checked, and a miss on it returns
            // false.
            if (singlePass) {
                return false;
            }
        }
        return false;
    }

    /**
     * An explicit device name in the options wins. Otherwise the build model is followed by the
     * first six characters of the install id: model "X1" with id "a1b2c3d4" gives "X1 a1b2c3". An
     * id shorter than six characters throws StringIndexOutOfBoundsException, and a null id throws
     * NullPointerException.
     */
    public static String getDeviceModel(ApptimizeOptions apptimizeOptions, String installId) {
        try {
            if (apptimizeOptions.getDeviceName() != null) {
                return apptimizeOptions.getDeviceName();
            }
            return Build.MODEL + " " + installId.substring(0, 6);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Builds a five-field object: two fixed pairs from the strings table, the OS release, the
     * caller's flag and the app version name. The version name falls back to a table value when
     * the package cannot be read. JSONException is declared because JSONObject.put declares it.
     */
    public static JSONObject buildDeviceJson(Context context, boolean z) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(strings[37], strings[36]);
        jSONObject.put(strings[41], strings[40]);
        jSONObject.put(strings[39], Build.VERSION.RELEASE);
        jSONObject.put(strings[38], z);
        jSONObject.put(strings[35], getAppVersionName(context));
        return jSONObject;
    }

    /**
     * Caches the primary ABI. Below API 21 it comes from the legacy Build.CPU_ABI. From API 21 on
     * it is the first entry of Build.SUPPORTED_ABIS, which the platform lists in order of
     * preference. With singlePass set, the pre-21 branch does not return, and its value is
     * overwritten with SUPPORTED_ABIS[0].
     */
    public static String getCpuAbi() {
        try {
            if (cpuAbi != null) {
                return cpuAbi;
            }
            if (Build.VERSION.SDK_INT < 21) {
                cpuAbi = Build.CPU_ABI;
                if (!Apptimize.singlePass) {
                    return cpuAbi;
                }
            }
            cpuAbi = Build.SUPPORTED_ABIS[0];
            return cpuAbi;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static boolean isArmCpu() {
        try {
            String abi = getCpuAbi();
            // All three tests work on the same cached ABI: a prefix match, an exclusion of one
            // exact value and a negative isX86Cpu result.
            return abi.startsWith(strings[3]) && !abi.equals(strings[2]) && !isX86Cpu();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static boolean isX86Cpu() {
        try {
            String abi = getCpuAbi();
            // Matches either one exact table value or one table prefix.
            return abi.equals(strings[18]) || abi.startsWith(strings[19]);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static boolean is64Bit() {
        // Suffix test on the cached ABI against a single table value.
        return getCpuAbi().endsWith(strings[4]);
    }

    public static boolean isSpecificAbi() {
        return getCpuAbi().equals(strings[42]);
    }

    /**
     * Returns null without touching the clipboard when ApptimizeCore.isApiAbove28 is true. On the
     * main thread it reads the primary clip directly. On any other thread it starts a
     * ClipboardReader that shares an AtomicReference, then waits for that thread to end and
     * returns what it stored. A missing manager, a SecurityException or a NullPointerException
     * each yield null.
     */
    private static ClipData getClipboardData(Context context) {
        try {
            if (ApptimizeCore.isApiAbove28()) {
                return null;
            }
            if (isOnMainThread()) {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(strings[6]);
                    if (clipboardManager != null) {
                        return clipboardManager.getPrimaryClip();
                    }
                    ApptimizeLog.warningForced(className, strings[8]);
                    return null;
                } catch (SecurityException e) {
                    ApptimizeLog.warningForced(className, strings[7]);
                    return null;
                } catch (NullPointerException e) {
                    return null;
                }
            }
            AtomicReference atomicReference = new AtomicReference(null);
            ClipboardReader clipboardReader = new ClipboardReader(context, atomicReference);
            clipboardReader.start();
            try {
                // join has no timeout, so the calling thread stays blocked until the reader thread
                // finishes.
                clipboardReader.join();
                return (ClipData) atomicReference.get();
            } catch (InterruptedException e) {
                ApptimizeLog.infoForced(className, strings[5]);
                // The interrupt is not passed on: the interrupt flag is left cleared and the
                // method returns null.
                Thread.interrupted();
                return null;
            }
        } catch (SecurityException e) {
            throw e;
        }
    }


    /**
     * Returns the text of the first clip item. It returns null when there is no clip, when the
     * clip has no items or when the first item has no text. Only the first two cases are logged.
     */
    public static String getClipboardText(Context context) {
        ClipData clipboardData = getClipboardData(context);
        if (clipboardData != null && clipboardData.getItemCount() != 0) {
            CharSequence text = clipboardData.getItemAt(0).getText();
            try {
                if (text != null) {
                    return text.toString();
                }
                return null;
            } catch (RuntimeException e) {
                throw e;
            }
        }
        ApptimizeLog.verboseForced(className, strings[33]);
        return null;
    }

    /**
     * Compares the package's default process name with the name of the running process. When the
     * running process cannot be found, its empty name does not match a non-empty package process
     * name. A lookup failure logs an error and returns false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            return getPackageInfo(context, 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorForced(className, strings[46]);
            return false;
        }
    }

    /**
     * Loads the package with flag 1 (GET_ACTIVITIES) and returns true as soon as a declared
     * activity runs in a process other than the application's default one. A lookup failure or
     * runtime error returns true, so an unknown layout is reported as multi-process.
     */
    public static boolean hasActivityInOtherProcess(Context context) {
        boolean singlePass = Apptimize.singlePass;
        try {
            PackageInfo packageInfo = getPackageInfo(context, 1);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                // With singlePass set, only the first declared activity is compared.
                if (singlePass) {
                    return false;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorForced(className, strings[34]);
            return true;
        }
    }

    /**
     * Scans ActivityManager's running app processes for the entry whose pid equals this process's
     * pid, and returns that entry's name. A null list, or a list with no match, logs a warning and
     * returns an empty string instead of null.
     */
    public static String getCurrentProcessName(Context context) {
        boolean singlePass = Apptimize.singlePass;
        List list = ((ActivityManager) context.getSystemService(strings[15])).getRunningAppProcesses();
        try {
            if (list == null) {
                ApptimizeLog.warningForced(className, strings[14]);
                return "";
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) it.next();
                    if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                        return runningAppProcessInfo.processName;
                    }
                    // With singlePass set, only the first process entry is compared.
                    if (singlePass) {
                        break;
                    }
                } catch (RuntimeException e) {
                    throw e;
                }
            }
            ApptimizeLog.warningForced(className, strings[13]);
            return "";
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Loads the package with flag 4 (GET_SERVICES) and returns the process name of the declared
     * service whose class name equals str. When nothing matches, it logs a warning that puts str
     * between two table fragments and returns an empty string. A lookup failure also returns an
     * empty string, after an error log.
     */
    public static String getServiceProcessName(Context context, String str) {
        boolean singlePass = Apptimize.singlePass;
        try {
            PackageInfo packageInfo = getPackageInfo(context, 4);
            if (packageInfo != null) {
                if (packageInfo.services != null) {
                    for (ServiceInfo serviceInfo : packageInfo.services) {
                        if (serviceInfo.name != null && serviceInfo.name.equals(str)) {
                            return serviceInfo.processName;
                        }
                        // With singlePass set, only the first declared service is compared.
                        if (singlePass) {
                            break;
                        }
                    }
                }
            }
            ApptimizeLog.warningForced(className, strings[9] + str + strings[10]);
            return "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorForced(className, strings[11]);
            return "";
        }
    }

    /**
     * Returns a fixed table value when the package cannot be read. versionName itself is null when
     * the manifest declares none.
     */
    public static String getAppVersionName(Context context) {
        try {
            return getPackageInfo(context, 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.error(className, strings[17], e);
            return strings[16];
        }
    }

    /**
     * Upper-cases only the first letter of the manufacturer and appends the model. Example:
     * manufacturer "maker" with model "X1" gives "Maker X1". A manufacturer that already starts
     * with a capital is left unchanged.
     */
    public static String getDeviceName() {
        String str = Build.MANUFACTURER;
        if (Character.isLowerCase(str.charAt(0))) {
            str = Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }
        return str + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        try {
            return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Wraps the work in a MainThreadTask and posts it to the main-looper handler. When mainHandler
     * is null, the task is submitted to ExecutorHolder.executor instead, so in that case it does
     * not run on the main thread.
     */
    public static void runOnMainThread(MainThreadWork work) {
        MainThreadTask mainThreadTask = new MainThreadTask(work);
        try {
            if (mainHandler != null) {
                mainHandler.post(mainThreadTask);
                if (!Apptimize.singlePass) {
                    return;
                }
            }
            ExecutorHolder.executor.submit(mainThreadTask);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returns a subdirectory of the app's external files directory, named by a table entry, and
     * creates it if needed. StrictMode disk-write checks are relaxed only for this call, and the
     * previous policy is restored in finally even if the File work throws. The result of mkdirs is
     * not checked. When getExternalFilesDir returns null, File(null, name) resolves the name
     * relative to the working directory.
     */
    public static File getStorageDirectory(Context context) {
        StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            File file = new File(context.getExternalFilesDir(null), strings[12]);
            file.mkdirs();
            return file;
        } finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }

    /**
     * Tags network traffic from the current thread with its thread id, truncated to an int. Ids in
     * the reserved range are raised by 100 until they leave it: -256 becomes -156, then -56, then
     * 44. With singlePass set, only one step is applied.
     */
    public static void tagThreadStats() {
        boolean singlePass = Apptimize.singlePass;
        int id = (int) Thread.currentThread().getId();
        // move the tag out of the range -256..-1, which the platform reserves
        while (true) {
            try {
                try {
                    if (id >= -256 && id <= -1) {
                        id += 100;
                        if (singlePass) {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (RuntimeException e) {
                    throw e;
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }
        TrafficStats.setThreadStatsTag(id);
    }

    /**
     * Joins the elements with str between each pair and nothing after the last. Example: [a, b, c]
     * with "," gives "a,b,c", and an empty collection gives an empty result. With singlePass set,
     * it returns right after the first separator, so [a, b, c] gives "a,".
     */
    public static String joinStrings(Collection<String> collection, String str) {
        boolean singlePass = Apptimize.singlePass;
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = collection.iterator();
        while (true) {
            try {
                if (it.hasNext()) {
                    sb.append(it.next());
                    // After the last element, continue returns to the hasNext check. That check is
                    // now false, so the else branch returns the built string.
                    if (!it.hasNext()) {
                        continue;
                    }
                    sb.append(str);
                    if (singlePass) {
                        return sb.toString();
                    }
                } else {
                    return sb.toString();
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }
    }

    public static Date toDate(Long l) {
        // The DateWrapper is returned typed as Date, so callers see only the Date API.
        return new DateWrapper(l);
    }

    /**
     * Every package lookup in this class goes through here. While
     * FaultInjection.packageInfoCountdown is positive, each call lowers it by one. The call that
     * brings it to zero logs and throws a RuntimeException instead of querying, and later calls
     * succeed again. Example: a countdown of 3 lets two calls through and fails the third. The
     * callers here catch RuntimeException together with NameNotFoundException, so an injected
     * failure takes their normal fallback path.
     */
    public static PackageInfo getPackageInfo(Context context, int i) throws PackageManager.NameNotFoundException {
        // simulated failure once the countdown reaches zero
        if (FaultInjection.packageInfoCountdown > 0 && --FaultInjection.packageInfoCountdown == 0) {
            ApptimizeLog.error(className, strings[0]);
            throw new RuntimeException(strings[1]);
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(), i);
    }

    static {
        // Fills all 56 entries in one loop. Each pass decodes the current text, stores it at
        // index, then the switch on current picks the next index and text. The first pass starts
        // with current at -1, so the default branch writes index 0 and sets up index 1. Each
        // numbered case k writes index k+1. Case 54 writes index 55 and leaves the loop.
        String[] decoded = new String[56];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // each character is XORed with a five-value rolling key
            while (pos < length) {
                char c = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 31;
                        break;
                }
                chars[pos] = (char) (c ^ key);
                pos++;
            }
            // Interning makes equal decoded strings share one instance.
            String intern = new String(chars).intern();
            switch (current) {
                case 0:
                    next = 1;
                    target[index] = intern;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    continue;
                case 1:
                    next = 2;
                    target[index] = intern;
                    target = decoded;
                    index = 3;
                    encoded = "";
                    continue;
                case 2:
                    next = 3;
                    target[index] = intern;
                    target = decoded;
                    index = 4;
                    encoded = "";
                    continue;
                case 3:
                    next = 4;
                    target[index] = intern;
                    target = decoded;
                    index = 5;
                    encoded = "";
                    continue;
                case 4:
                    next = 5;
                    target[index] = intern;
                    target = decoded;
                    index = 6;
                    encoded = "";
                    continue;
                case 5:
                    next = 6;
                    target[index] = intern;
                    target = decoded;
                    index = 7;
                    encoded = "";
                    continue;
                case 6:
                    next = 7;
                    target[index] = intern;
                    target = decoded;
                    index = 8;
                    encoded = "";
                    continue;
                case 7:
                    next = 8;
                    target[index] = intern;
                    target = decoded;
                    index = 9;
                    encoded = "";
                    continue;
                case 8:
                    next = 9;
                    target[index] = intern;
                    target = decoded;
                    index = 10;
                    encoded = "";
                    continue;
                case 9:
                    next = 10;
                    target[index] = intern;
                    target = decoded;
                    index = 11;
                    encoded = "";
                    continue;
                case 10:
                    next = 11;
                    target[index] = intern;
                    target = decoded;
                    index = 12;
                    encoded = "";
                    continue;
                case 11:
                    next = 12;
                    target[index] = intern;
                    target = decoded;
                    index = 13;
                    encoded = "";
                    continue;
                case 12:
                    next = 13;
                    target[index] = intern;
                    target = decoded;
                    index = 14;
                    encoded = "";
                    continue;
                case 13:
                    next = 14;
                    target[index] = intern;
                    target = decoded;
                    index = 15;
                    encoded = "";
                    continue;
                case 14:
                    next = 15;
                    target[index] = intern;
                    target = decoded;
                    index = 16;
                    encoded = "";
                    continue;
                case 15:
                    next = 16;
                    target[index] = intern;
                    target = decoded;
                    index = 17;
                    encoded = "";
                    continue;
                case 16:
                    next = 17;
                    target[index] = intern;
                    target = decoded;
                    index = 18;
                    encoded = "";
                    continue;
                case 17:
                    next = 18;
                    target[index] = intern;
                    target = decoded;
                    index = 19;
                    encoded = "";
                    continue;
                case 18:
                    next = 19;
                    target[index] = intern;
                    target = decoded;
                    index = 20;
                    encoded = "";
                    continue;
                case 19:
                    next = 20;
                    target[index] = intern;
                    target = decoded;
                    index = 21;
                    encoded = "";
                    continue;
                case 20:
                    next = 21;
                    target[index] = intern;
                    target = decoded;
                    index = 22;
                    encoded = "";
                    continue;
                case 21:
                    next = 22;
                    target[index] = intern;
                    target = decoded;
                    index = 23;
                    encoded = "";
                    continue;
                case 22:
                    next = 23;
                    target[index] = intern;
                    target = decoded;
                    index = 24;
                    encoded = "";
                    continue;
                case 23:
                    next = 24;
                    target[index] = intern;
                    target = decoded;
                    index = 25;
                    encoded = "";
                    continue;
                case 24:
                    next = 25;
                    target[index] = intern;
                    target = decoded;
                    index = 26;
                    encoded = "";
                    continue;
                case 25:
                    next = 26;
                    target[index] = intern;
                    target = decoded;
                    index = 27;
                    encoded = "";
                    continue;
                case 26:
                    next = 27;
                    target[index] = intern;
                    target = decoded;
                    index = 28;
                    encoded = "";
                    continue;
                case 27:
                    next = 28;
                    target[index] = intern;
                    target = decoded;
                    index = 29;
                    encoded = "";
                    continue;
                case 28:
                    next = 29;
                    target[index] = intern;
                    target = decoded;
                    index = 30;
                    encoded = "";
                    continue;
                case 29:
                    next = 30;
                    target[index] = intern;
                    target = decoded;
                    index = 31;
                    encoded = "";
                    continue;
                case 30:
                    next = 31;
                    target[index] = intern;
                    target = decoded;
                    index = 32;
                    encoded = "";
                    continue;
                case 31:
                    next = 32;
                    target[index] = intern;
                    target = decoded;
                    index = 33;
                    encoded = "";
                    continue;
                case 32:
                    next = 33;
                    target[index] = intern;
                    target = decoded;
                    index = 34;
                    encoded = "";
                    continue;
                case 33:
                    next = 34;
                    target[index] = intern;
                    target = decoded;
                    index = 35;
                    encoded = "";
                    continue;
                case 34:
                    next = 35;
                    target[index] = intern;
                    target = decoded;
                    index = 36;
                    encoded = "";
                    continue;
                case 35:
                    next = 36;
                    target[index] = intern;
                    target = decoded;
                    index = 37;
                    encoded = "";
                    continue;
                case 36:
                    next = 37;
                    target[index] = intern;
                    target = decoded;
                    index = 38;
                    encoded = "";
                    continue;
                case 37:
                    next = 38;
                    target[index] = intern;
                    target = decoded;
                    index = 39;
                    encoded = "";
                    continue;
                case 38:
                    next = 39;
                    target[index] = intern;
                    target = decoded;
                    index = 40;
                    encoded = "";
                    continue;
                case 39:
                    next = 40;
                    target[index] = intern;
                    target = decoded;
                    index = 41;
                    encoded = "";
                    continue;
                case 40:
                    next = 41;
                    target[index] = intern;
                    target = decoded;
                    index = 42;
                    encoded = "";
                    continue;
                case 41:
                    next = 42;
                    target[index] = intern;
                    target = decoded;
                    index = 43;
                    encoded = "";
                    continue;
                case 42:
                    next = 43;
                    target[index] = intern;
                    target = decoded;
                    index = 44;
                    encoded = "";
                    continue;
                case 43:
                    next = 44;
                    target[index] = intern;
                    target = decoded;
                    index = 45;
                    encoded = "";
                    continue;
                case 44:
                    next = 45;
                    target[index] = intern;
                    target = decoded;
                    index = 46;
                    encoded = "";
                    continue;
                case 45:
                    next = 46;
                    target[index] = intern;
                    target = decoded;
                    index = 47;
                    encoded = "";
                    continue;
                case 46:
                    next = 47;
                    target[index] = intern;
                    target = decoded;
                    index = 48;
                    encoded = "";
                    continue;
                case 47:
                    next = 48;
                    target[index] = intern;
                    target = decoded;
                    index = 49;
                    encoded = "";
                    continue;
                case 48:
                    next = 49;
                    target[index] = intern;
                    target = decoded;
                    index = 50;
                    encoded = "";
                    continue;
                case 49:
                    next = 50;
                    target[index] = intern;
                    target = decoded;
                    index = 51;
                    encoded = "";
                    continue;
                case 50:
                    next = 51;
                    target[index] = intern;
                    target = decoded;
                    index = 52;
                    encoded = "";
                    continue;
                case 51:
                    next = 52;
                    target[index] = intern;
                    target = decoded;
                    index = 53;
                    encoded = "";
                    continue;
                case 52:
                    next = 53;
                    target[index] = intern;
                    target = decoded;
                    index = 54;
                    encoded = "";
                    continue;
                case 53:
                    next = 54;
                    target[index] = intern;
                    target = decoded;
                    index = 55;
                    encoded = "";
                    continue;
                case 54:
                    target[index] = intern;
                    break decode;
                default:
                    target[index] = intern;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    next = 0;
                    break;
            }
        }
        // The table is assigned only after all 56 entries are written, and the initializers below
        // read from it.
        strings = decoded;
        Handler handler;
        try {
            className = DeviceUtils.class.getSimpleName();
            isFirstRun = null;
            versionChanged = null;
            // Built from entries 53 to 55, so it depends on the table being complete first.
            expectedSubjectTokens = new HashSet<>(Arrays.asList(strings[53], strings[54], strings[55]));
            // Checking the main looper for null keeps class loading from failing where no main
            // looper exists, and leaves mainHandler null in that case.
            handler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        } catch (RuntimeException e) {
            throw e;
        }
        mainHandler = handler;
        // debuggable and cpuAbi start as null, so isDebuggable and getCpuAbi compute them on first
        // use.
        debuggable = null;
        cpuAbi = null;
    }
}
