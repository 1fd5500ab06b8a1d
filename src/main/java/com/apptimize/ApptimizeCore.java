/*
 * Static checks of the device and Android version, each a direct read of Build fields with nothing
 * cached. canRun, isApiAbove28 and isRegistryReady compare SDK_INT with fixed version codes.
 * isMatchingDevice looks for emulator markers in the build strings, and runHooks returns the
 * intercepted call's result unchanged.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Checks of the platform that the SDK runs on.
 */
final class ApptimizeCore {
    /** Whether the platform is recent enough for the SDK. */
    static boolean canRun() {
        // KITKAT is API 19, so this is true on 19 and later and false on 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Whether the platform restricts reading the clipboard (from API 29 on). */
    static boolean isApiAbove28() {
        // P is API 28, so this is true from 29 on. It and isRegistryReady are never both true, and
        // on API 28 both are false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /** Whether the platform's own activity records may be read by reflection (before API 28). */
    static boolean isRegistryReady() {
        // True only on API 27 and below.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /** Ends a reflective read of the platform's records; nothing stays held after one. */
    static void flushHooks() {
    }

    /** Whether the device is an emulator, as a developer's device often is. */
    static boolean isMatchingDevice() {
        // Any one marker is enough, and the checks stop at the first match. A MODEL of "Android
        // SDK built for x86", for example, matches the fourth test.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /**
     * Gives the result of an intercepted call: no hook replaces it, so it is the call's own result.
     */
    static Object runHooks(Object thisObj, Method method, Object result, Object[] args) {
        return result;
    }
}
