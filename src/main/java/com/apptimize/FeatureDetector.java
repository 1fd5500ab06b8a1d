/*
 * Uses reflection to check whether an optional feature reports itself as enabled, and records a
 * feature-detected event if it does. isEnabled loads a class by name, calls a public static method
 * with no arguments on it, and unboxes the Boolean result. applyIfEnabled wraps that call and logs
 * each reflection failure with its own message instead of letting it escape.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;

public class FeatureDetector {

    /**
     * Simple class name used as the log tag for errors.
     */
    private static final String className = FeatureDetector.class.getSimpleName();

    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Throws ClassNotFoundException when the named class cannot be loaded; callers decide how to
     * treat that.
     */
    public static Class<?> loadTargetClass() throws ClassNotFoundException {
        return Class.forName(strings[0]);
    }

    public static boolean isEnabled() {
        try {
            // invoke(null) works only for a static method; a null or non-Boolean result fails on
            // the cast or the unboxing, and every failure is rethrown unchanged.
            return ((Boolean) FeatureDetector.loadTargetClass().getMethod(strings[5]).invoke(null)).booleanValue();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void applyIfEnabled(AgentContext agent) {
        try {
            // isEnabled rethrows the reflection failures undeclared; these keep the catches below legal
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            if (false) {
                throw (IllegalAccessException) null;
            }
            if (false) {
                throw (InvocationTargetException) null;
            }
            // Only the four reflection exceptions are caught; anything else thrown by isEnabled or
            // track escapes this method.
            if (isEnabled()) {
                agent.getEventTracker().track(EventKey.FEATURE_DETECTED);
            }
        } catch (ClassNotFoundException e) {
            ApptimizeLog.error(className, strings[4], e);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.error(className, strings[1], e);
        } catch (IllegalAccessException e) {
            ApptimizeLog.error(className, strings[3], e);
        } catch (InvocationTargetException e) {
            ApptimizeLog.error(className, strings[2], e);
        }

    }

    /**
     * Decodes an entry of the string table by XOR-ing each char with a
     * position-dependent mask.
     */
    private static String decode(String encoded) {
        // The masks repeat every five positions, so index 5 uses 54 just like index 0.
        char[] chars = encoded.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int mask;
            switch (idx % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the original throwable unchanged; the return type only lets
        // callers write throw rethrow(x).
        throw (T) thrown;
    }
}
