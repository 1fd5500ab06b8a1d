package com.apptimize;

/** The shared state flag that ApptimizeController flips when agent flags are set. */
final class SharedStateFlag {
    static boolean value;
}
