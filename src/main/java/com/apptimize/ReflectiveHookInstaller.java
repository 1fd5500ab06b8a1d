package com.apptimize;

public class ReflectiveHookInstaller {
    static final String className = ReflectiveHookInstaller.class.getSimpleName();
    private static final String[] stringTable = new String[] { "3\u0016\u0002G1y7%\u001eQ\"+,:\rS", ",*\u0015D0h*v\u0019R!o:l\u0014Q+g. \raz/(vB\r'.8lKZ\u001b.po8N\u0017.66;H", "\u0010\u0017 \u0019Ll\u0007\u0018;\u0007\u0001# \u0017\u001fo\u0015\u001a&H\u0002z!\u0014\u0011o\r\u000e,Y\u001dk\u001b\u001c!\u0014F" };

    /**
     * Installs hooks on a Throwable method and a Thread method, logging a warning when either is missing.
     */
    public static void checkReflectiveMethods() {
        try {
            DebugLog.addCheckedHookIfAbsent(Throwable.class.getDeclaredMethod(DebugLog.HISTORY_METHOD_NAME), new NotAuthorizedHook(null));
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(className, stringTable[0]);
        }
        try {
            DebugLog.addCheckedHookIfAbsent(Thread.class.getMethod(stringTable[2]), new NotAuthorizedHook(null));
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(className, stringTable[1]);
        }
    }
}
