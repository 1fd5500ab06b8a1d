package com.apptimize;

class LogLevelMap {
    static final int[] levelIndex
            = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        try {
            levelIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError1) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError2) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError3) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError4) {
        }
        try {
            levelIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError5) {
        }
    }
}
