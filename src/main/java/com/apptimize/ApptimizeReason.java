package com.apptimize;

/** Why the SDK's options change. */
enum ApptimizeReason {
    /** The app set them. */
    APP
}
