/*
 * Captures facts about the app once: from() resolves the application context and reads the
 * package's version. The device id is fetched on the first getDeviceId call and cached after that.
 * post hands a task to whichever executor the caller gives it.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * The app's environment as the SDK sees it: the app's package and version, the device's id
 * (the SDK's install id) and the Android version; and the hand-off of tasks to an executor.
 */
final class AppEnvironment {
    private static final String TAG = AppEnvironment.class.getSimpleName();

    private final Context context;
    private final String appVersion;
    private volatile String deviceId;

    private AppEnvironment(Context context, String packageName, String appVersion, int sdkInt) {
        this.context = context;
        this.appVersion = appVersion;
    }

    static AppEnvironment from(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String packageName = appContext.getPackageName();
        String version = null;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
            // For example, name "2.1" and code 21 give "2.1 21". A null version name gives "null
            // 21" by string concatenation.
            version = info.versionName + " " + info.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // A failed lookup is only logged and leaves the version null, so from() still returns
            // an environment.
            ApptimizeLog.warning(TAG, "app version unknown", e);
        }
        return new AppEnvironment(appContext, packageName, version, Build.VERSION.SDK_INT);
    }

    /** The app's version name and code; null if the package manager could not tell. */
    String getAppVersion() {
        return appVersion;
    }

    /** The device's id for the SDK: its install id, made on first use. */
    String getDeviceId() {
        String id = deviceId;
        // The volatile field is read once into a local. The lock is taken only while the id is
        // unset, and the second check inside the lock keeps two threads from both calling
        // getInstallId.
        if (id == null) {
            synchronized (this) {
                if (deviceId == null) {
                    deviceId = DeviceUtils.getInstallId(context, null);
                }
                id = deviceId;
            }
        }
        return id;
    }

    /** Hands the task to the executor. */
    void post(Executor executor, Runnable task) {
        executor.execute(task);
    }
}
