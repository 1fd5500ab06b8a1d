/*
 * Final fields carry the three setup inputs, which are set once at construction and passed on
 * together as one value.
 */
package com.apptimize;

import android.content.Context;

/** What the SDK's setup is started with: the app's context, its app key and its options. */
final class InitLauncher {
    final Context context;
    final String appKey;
    final ApptimizeOptions options;

    InitLauncher(Context context, String appKey, ApptimizeOptions options) {
        this.context = context;
        this.appKey = appKey;
        this.options = options;
    }
}
