package com.apptimize;

/** Decompiler flag read by ApptimizeController; a plain static field at its default value. */
final class e {
    static boolean a;
}
