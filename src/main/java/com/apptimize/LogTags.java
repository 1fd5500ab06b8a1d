/*
 * TAG is the class's simple name, LogTags, computed once when the class loads.
 */
package com.apptimize;

/**
 * Log tag of the SDK's small helper tasks.
 */
final class LogTags {
    static final String TAG = LogTags.class.getSimpleName();
}
