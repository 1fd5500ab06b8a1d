package com.apptimize;

/**
 * The states of the metadata download that {@link SdkCore} reports: a download is running,
 * the last download failed, metadata is in force.
 */
enum SessionState {
    IN_PROGRESS,
    FAILED,
    COMPLETED
}
