/*
 * Front end for Android logging: each public level method forwards to logMessage or
 * logMessageWithThrowable with a level and two switches, force and localOnly. When
 * RateLimiter.bypass is false, only forced calls go on, and they use a fixed tag taken from the
 * decoded strings. Unless localOnly is set, the message then goes to RemoteLog.send before any
 * level filtering. It is written to android.util.Log only if bypass is on or the static level is
 * at or below the message level by enum ordinal, and throwables may be cut down to one frame each
 * before either output.
 */
package com.apptimize;

import android.util.Log;

/**
 * @exclude
 * Internal helper class used for logging
 */
public class ApptimizeLog {

    /**
     * Decoded text indexed by position: 0 and 6 are replacement tags for plain and throwable
     * calls, 1 to 5 prefix ERROR, WARNING, INFO, DEBUG and VERBOSE plain messages, and 7 to 11
     * prefix ERROR, INFO, DEBUG, WARNING and VERBOSE messages with a throwable.
     */
    private static final String[] strings;

    // the log strings are stored XOR-encoded and decoded once here
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        // The key repeats by position modulo its length of five, so character 7 of an entry is
        // XORed with key[2] and character 10 with key[0].
        char[] key = {1, 18, 56, 60, 127};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    // copies the throwable chain, keeping only the top stack frame of each throwable
    private static Throwable copyThrowable(Throwable throwable) {
        if (throwable != null) {
            // Recurses down getCause first, so the copy mirrors the whole cause chain; each copy
            // is a plain Throwable carrying only the message, so the original exception class and
            // any suppressed exceptions are not carried over.
            Throwable rv = new Throwable(throwable.getMessage(), copyThrowable(throwable.getCause()));

            // An empty stack trace stays empty, since reading element 0 of it would throw.
            if (throwable.getStackTrace().length == 0) {
                rv.setStackTrace(new StackTraceElement[]{});
            } else {
                rv.setStackTrace(new StackTraceElement[]{throwable.getStackTrace()[0]});
            }

            return rv;
        } else {
            // Null input ends the recursion at the bottom of the cause chain.
            return null;
        }
    }

    /**
     * Threshold for local Log output only, compared by enum ordinal; it does not affect what
     * RemoteLog.send receives and is ignored when RateLimiter.bypass is true.
     */
    private static ApptimizeOptions.LogLevel level = ApptimizeOptions.LogLevel.VERBOSE;
    public static boolean enabled = false;

    public static void setLevel(ApptimizeOptions.LogLevel level) {
        ApptimizeLog.level = level;
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    // debug level

    public static void debug(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debug(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, th);
    }


    // error level

    public static void error(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void error(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, th);
    }


    // info level

    public static void info(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void info(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, th);
    }


    // verbose level

    public static void verbose(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void verbose(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message, th);
    }


    // warning level

    public static void warning(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warning(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, th);
    }

    // forced logging: still logged under the forced tag when RateLimiter.bypass is off

    public static void debugForced(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorForced(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorForced(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, th);
    }

    public static void infoForced(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void infoForced(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, th);
    }

    public static void verboseForced(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningForced(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningForced(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, th);
    }

    // *Local variants: same as above, except the message is not passed to RemoteLog

    public static void debugLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugLocal(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, th);
    }


    public static void errorLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorLocal(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, th);
    }

    public static void infoLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void infoLocal(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, th);
    }


    public static void warningLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningLocal(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, th);
    }

    // forced and local: still logged under the forced tag when RateLimiter.bypass is off, not passed to RemoteLog

    public static void debugForcedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorForcedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorForcedLocal(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, th);
    }

    public static void infoForcedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseForcedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningForcedLocal(String tag, String message) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningForcedLocal(String tag, String message, Throwable th) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, th);
    }


    // main methods that perform the logging for the methods above

    private static void logMessage(final ApptimizeOptions.LogLevel logLevel, boolean force,
                                   final boolean localOnly, String tag, String message) {
        // With bypass off, a non-forced call returns here and nothing reaches RemoteLog or Log; a
        // forced call goes on with the caller's tag replaced.
        if (!RateLimiter.bypass) {
            if (!force) {
                return;
            }
            tag = strings[0];
        }

        // Remote sending happens before the level check, so a message below the configured level
        // is still sent unless localOnly is set.
        if (!localOnly) {
            RemoteLog.send(logLevel.getTag(), tag, message, null);
        }

        // Bypass prints every level regardless of setLevel; otherwise a message prints when its
        // level's ordinal is not below the configured one, so the outcome depends on the
        // declaration order of LogLevel.
        if (RateLimiter.bypass || level.ordinal() <= logLevel.ordinal()) {
            // Each level goes to the matching Log method with its own prefix from strings; a level
            // not listed here prints nothing.
            switch (logLevel) {
                case DEBUG:
                    Log.d(tag, strings[4] + message);
                    break;
                case ERROR:
                    Log.e(tag, strings[1] + message);
                    break;
                case INFO:
                    Log.i(tag, strings[3] + message);
                    break;
                case VERBOSE:
                    Log.v(tag, strings[5] + message);
                    break;
                case WARNING:
                    Log.w(tag, strings[2] + message);
                    break;
            }
        }
    }

    private static void logMessageWithThrowable(final ApptimizeOptions.LogLevel logLevel, boolean force,
                                                final boolean localOnly, String tag, String message, Throwable th) {
        // Same gate as logMessage, but a forced call takes the separate tag strings[6].
        if (!RateLimiter.bypass) {
            if (!force) {
                return;
            }
            tag = strings[6];
        }

        // Only when DebugLog reports invocations and bypass is off is the throwable replaced by
        // its trimmed copy, and that happens before both RemoteLog and Log see it; with bypass on
        // the full throwable is passed.
        if (DebugLog.hasInvocations() && !RateLimiter.bypass) {
            th = copyThrowable(th);
        }
        if (!localOnly) {
            RemoteLog.send(logLevel.getTag(), tag, message, th);
        }
        if (RateLimiter.bypass || level.ordinal() <= logLevel.ordinal()) {
            // The prefixes here come from strings 7 to 11 in a different order than logMessage
            // uses, so keep each index tied to its level when editing.
            switch (logLevel) {
                case DEBUG:
                    Log.d(tag, strings[9] + message, th);
                    break;
                case ERROR:
                    Log.e(tag, strings[7] + message, th);
                    break;
                case INFO:
                    Log.i(tag, strings[8] + message, th);
                    break;
                case VERBOSE:
                    Log.v(tag, strings[11] + message, th);
                    break;
                case WARNING:
                    Log.w(tag, strings[10] + message, th);
                    break;
            }
        }
    }

}
