/*
 * Handles an intercepted method call. fetch logs the method, the receiver and the arguments with
 * stack details, then passes them with the given result to ApptimizeCore.runHooks and returns what
 * the hooks produce.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvoker extends Fetcher<Object>
{
    final Method method;

    final Object thisObj;

    final Object[] args;

    /**
     * A value handed to the hooks along with the call; fetch never invokes method itself.
     */
    final Object result;

    MethodInvoker(Method method, Object thisObj, Object[] args, Object result)
    {
        this.method = method;
        this.thisObj = thisObj;
        this.args = args;
        this.result = result;
    }

    @Override
    public Object fetch()
    {
        // Logging runs before the hooks, so the call is recorded even if a hook throws.
        EventLogger.logWithStackDetails(LOG_MSG, method, thisObj, args);
        return ApptimizeCore.runHooks(thisObj, method, result, args);
    }

    private static final String LOG_MSG = unmask("");

    // Stored strings are XOR-masked with a repeating five-value cycle.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 83; break;
                case 1: mask = 38; break;
                case 2: mask = 67; break;
                case 3: mask = 124; break;
                default: mask = 61; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }
}
