/*
 * Handles every call made on a dynamic proxy and always returns null. A call whose method name
 * matches either of two stored names refreshes the target and, with the static flag false, returns
 * at once; other calls are logged as errors with their method name, and any exception from
 * refreshing or logging is logged and swallowed.
 */
package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyInvocationHandler implements InvocationHandler {
    /**
     * Entry 0 prefixes the failure log, entry 1 prefixes the method name in the error log, and
     * entries 2 and 3 are the method names that trigger a refresh.
     */
    private static final String[] LOG_TAG_ERROR_PREFIX = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    final ProxyTarget target;

    ProxyInvocationHandler(ProxyTarget target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            try {
                // Matching is by name only, so every overload of those names takes the refresh
                // path.
                if (method.getName().equals(LOG_TAG_ERROR_PREFIX[3]) || method.getName().equals(LOG_TAG_ERROR_PREFIX[2])) {
                    try {
                        target.refresh();
                    } catch (Exception e) {
                        throw e;
                    }

                    if (!Apptimize.controlFlowFlag) {
                        return null;
                    }
                }

                try {
                    ApptimizeLog.errorForced(ProxyTarget.TAG, LOG_TAG_ERROR_PREFIX[1] + method.getName());
                } catch (Exception e) {
                    throw e;
                }

                return null;
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ApptimizeLog.errorForced(ProxyTarget.TAG, LOG_TAG_ERROR_PREFIX[0], e);
            return null;
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        int[] key = {106, 75, 84, 97, 45};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }
}
