/*
 * Wraps Android's Base64: encoding writes one line with no breaks, and decoding uses the default
 * flags.
 */
package com.apptimize;

import android.util.Base64;

/**
 * Base64 with no line breaks.
 */
final class Base64Decoder {
    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
