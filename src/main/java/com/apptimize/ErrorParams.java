/*
 * A map carrying one error code, kept both in a final field and as a map entry under a key
 * unmasked once when the class loads.
 */
package com.apptimize;

import java.util.HashMap;

final class ErrorParams extends HashMap<String, Object> {
    private static final String key = decode("");
    final String errorCode;
    ErrorParams(String errorCode_) {
        errorCode = errorCode_;
        put(key, errorCode);
    }

    // Strings are stored masked and unmasked when the class is loaded.
    private static String decode(String encoded) {
        // Each character is XORed with a mask chosen by its index modulo 5, so index 7 takes the
        // case-2 mask; applying the same masks again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 64;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
