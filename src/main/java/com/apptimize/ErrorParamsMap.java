/*
 * Builds the parameter map for one error report. The error code and the details are kept as fields
 * and are also stored as map entries under the two keys in KEYS.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorParamsMap extends HashMap<String, Object>
{
    final String errorCode;

    final String details;

    final ErrorReporter owner;

    ErrorParamsMap(ErrorReporter owner, String errorCode, final String details)
    {
        boolean b = ApptimizeLog.enabled;
        this.owner = owner;
        this.errorCode = errorCode;
        this.details = details;
        // KEYS is filled during class initialization, which finishes before any constructor runs,
        // so both keys exist here.
        this.put(KEYS[1], errorCode);
        this.put(KEYS[0], details);
        if (AsyncTask.flag) ApptimizeLog.enabled = !b;
    }

    /**
     * Two keys built by unmask: index 1 holds the error code and index 0 holds the details.
     */
    private static final String[] KEYS = new String[]{ unmask(""), unmask("") };

    // Stored strings are XOR-masked with a repeating five-value cycle.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 30; break;
                case 1: mask = 76; break;
                case 2: mask = 96; break;
                case 3: mask = 25; break;
                default: mask = 32; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }
}
