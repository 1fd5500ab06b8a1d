package com.apptimize;

/** Why the SDK's options change. */
enum ApptimizeReason {
    /** The app set them. */
    APP,
    /** The server's configuration changed them. */
    REMOTE
}
