/*
 * Maps each ApptimizeOptions.LogLevel ordinal to a fixed rank from VERBOSE 1 to ERROR 5; slots for
 * any other constant stay 0. Each assignment is guarded, so a constant missing at run time leaves
 * its slot 0 instead of failing class initialization.
 */
package com.apptimize;

class LogLevelMap {
    static final int[] levelIndex
            = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        try {
            levelIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
